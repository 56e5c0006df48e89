/*
 * Runs the real MainActivity under Robolectric and drives it like a user. It finds Compose
 * semantics nodes by their exact text and calls their click or set-text actions. nodes() settles
 * the main looper, then collects the semantics of every attached window, so dialogs and snackbars
 * can be reached too. File pickers are answered through the shadow activity, and a shadow content
 * resolver supplies the streams.
 */
package com.symeto.baki

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.view.WindowManagerGlobal
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import androidx.core.view.children
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

/** The app as a person uses it, through the Compose semantics tree of every window. */
@RunWith(RobolectricTestRunner::class)
class BakiTest {
    /**
     * Searches a view tree for Compose roots, since each window's root view may wrap one.
     */
    private fun roots(v: View): List<RootForTest> =
        if (v is RootForTest) listOf(v) else (v as? ViewGroup)?.children?.flatMap { roots(it) }?.toList().orEmpty()
    private fun walk(n: SemanticsNode): List<SemanticsNode> = listOf(n) + n.children.flatMap { walk(it) }
    private fun nodes(): List<SemanticsNode> {
        // Flushes pending recompositions and launched coroutines before the tree is read.
        ShadowLooper.idleMainLooper()
        // mViews holds the root view of every window, including dialog windows.
        val views = WindowManagerGlobal::class.java.getDeclaredField("mViews").apply { isAccessible = true }
            .get(WindowManagerGlobal.getInstance()) as List<*>
        return views.flatMap { roots(it as View) }.flatMap { walk(it.semanticsOwner.rootSemanticsNode) }
    }
    /**
     * Takes the last node whose text matches exactly, and throws NoSuchElementException if none
     * does. Tests rely on that throw as an assertion.
     */
    private fun node(text: String) = nodes().last { n -> n.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == text } }
    private fun click(text: String) = node(text).config[SemanticsActions.OnClick].action!!()
    private fun type(label: String, value: String) = node(label).config[SemanticsActions.SetText].action!!(AnnotatedString(value))

    @Test fun startsAndAddsShop() {
        Robolectric.buildActivity(MainActivity::class.java).setup()
        node("Total due: 0")
        click("Add shop")
        type("Opening balance", "500")
        // The opening balance is valid, but the name is still blank, so Save stays disabled.
        assertTrue(SemanticsProperties.Disabled in node("Save").config)
        type("Name", "Rahim Store")
        click("Save")
        node("Total due: 500")
        click("Rahim Store")
        click("Payment")
        type("Amount", "0")
        assertTrue(SemanticsProperties.Disabled in node("Save").config)
        type("Amount", "200")
        click("Save")
        node("Balance: 300")
        // Two rows have a Delete button, the opening balance and the payment. node takes the last
        // one, the newer payment, so the balance returns to 500.
        click("Delete")
        node("Balance: 500")
        click("Undo")
        node("Balance: 300")
    }

    @Test fun backupAndRestoreThroughPickers() {
        val activity = shadowOf(Robolectric.buildActivity(MainActivity::class.java).setup().get())
        val files = shadowOf(RuntimeEnvironment.getApplication().contentResolver)
        val uri = Uri.parse("content://files/baki-backup.json")
        // Completes the most recently started picker with uri as the chosen file.
        fun pick() = activity.receiveResult(activity.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(uri))
        val out = ByteArrayOutputStream()
        files.registerOutputStream(uri, out)
        click("Add shop"); type("Name", "A"); type("Opening balance", "5"); click("Save")
        node("Last backup: never")
        click("Backup"); pick()
        // The line no longer reads "never" once the backup is written.
        assertThrows(NoSuchElementException::class.java) { node("Last backup: never") }
        val csv = ByteArrayOutputStream()
        // The same uri is re-pointed at a fresh stream, so the CSV is captured on its own.
        files.registerOutputStream(uri, csv)
        click("Export CSV"); pick()
        assertTrue(csv.toString().startsWith("Shop,") && ",OPENING_BALANCE,5," in csv.toString())
        click("Add shop"); type("Name", "B"); click("Save")
        files.registerInputStream(uri, ByteArrayInputStream(out.toByteArray()))
        click("Restore"); pick(); click("Replace")
        // Replace drops shop B: only A and its opening balance transaction remain.
        node("Restored: 1 shops, 1 transactions")
        files.registerInputStream(uri, ByteArrayInputStream("x".toByteArray()))
        click("Restore"); pick(); click("Merge")
        // The earlier "Restored" snackbar is still up, and SnackbarHostState shows one message at
        // a time, so dismissing it lets the queued error appear.
        nodes().first { SemanticsActions.Dismiss in it.config }.config[SemanticsActions.Dismiss].action!!()
        node("Value x of type java.lang.String cannot be converted to JSONObject")
        // The failed merge left the data as it was: A's 5 is still the total.
        node("Total due: 5")
    }
}

package com.symeto.baki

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
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper

/** The app as a person uses it, through the Compose semantics tree of every window. */
@RunWith(RobolectricTestRunner::class)
class BakiTest {
    private fun roots(v: View): List<RootForTest> =
        if (v is RootForTest) listOf(v) else (v as? ViewGroup)?.children?.flatMap { roots(it) }?.toList().orEmpty()
    private fun walk(n: SemanticsNode): List<SemanticsNode> = listOf(n) + n.children.flatMap { walk(it) }
    private fun node(text: String): SemanticsNode {
        ShadowLooper.idleMainLooper()
        val views = WindowManagerGlobal::class.java.getDeclaredField("mViews").apply { isAccessible = true }
            .get(WindowManagerGlobal.getInstance()) as List<*>
        return views.flatMap { roots(it as View) }.flatMap { walk(it.semanticsOwner.rootSemanticsNode) }
            .last { n -> n.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == text } }
    }
    private fun click(text: String) = node(text).config[SemanticsActions.OnClick].action!!()
    private fun type(label: String, value: String) = node(label).config[SemanticsActions.SetText].action!!(AnnotatedString(value))

    @Test fun startsAndAddsShop() {
        Robolectric.buildActivity(MainActivity::class.java).setup()
        node("Total due: 0")
        node("Last backup: never")
        click("Add shop")
        type("Opening balance", "500")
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
        click("Delete")
        node("Balance: 500")
        click("Undo")
        node("Balance: 300")
    }
}

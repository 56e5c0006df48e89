/*
 * Shows a shop ledger in Compose, either a list of shops with the overall total due or one shop's
 * page with its transactions, plus the add, delete and restore dialogs and the backup, restore and
 * CSV file pickers. All data and totals come from BakiViewModel, and the UI re-reads them on every
 * composition. Local state decides what is on screen: shopId picks the page, dialog picks the open
 * form, pending holds a read backup until the user chooses replace or merge, and last mirrors the
 * stored backup time. Picker results pass through write or the content resolver before reaching
 * the view model.
 */
package com.symeto.baki

import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts.CreateDocument
import androidx.activity.result.contract.ActivityResultContracts.OpenDocument
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.*
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.*
import androidx.compose.runtime.*
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.launch

@Composable
fun BakiTheme(content: @Composable () -> Unit) = MaterialTheme(content = content)

/**
 * Formats epoch milliseconds to minute precision in the device locale, for transaction rows and
 * the last-backup line.
 */
private fun date(ms: Long) = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(Date(ms))

/** The shops screen, or the screen of the shop whose row was tapped, with their dialogs and file pickers. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun BakiRoot() {
    val context = LocalContext.current
    // The view model gets the application context, not the activity, because it outlives activity
    // recreation.
    val vm = viewModel { BakiViewModel(context.applicationContext) }
    val snack = remember { SnackbarHostState() }
    val scope = rememberCoroutineScope()
    // Null means the shop list is shown. rememberSaveable keeps the open shop across activity
    // recreation.
    var shopId by rememberSaveable { mutableStateOf<String?>(null) }
    // "shop", "delete", or the name of the TxType being added; "" when no dialog is open.
    var dialog by remember { mutableStateOf("") }
    // Raw text of the picked restore file. While it is non-null, the replace/merge dialog is
    // shown.
    var pending by remember { mutableStateOf<String?>(null) }
    // 0 means no backup yet. It is refreshed only after a successful backup write.
    var last by remember { mutableLongStateOf(vm.lastBackup()) }
    fun write(uri: Uri, text: String) = context.contentResolver.openOutputStream(uri)!!.use { it.write(text.toByteArray()) }
    val backup = rememberLauncherForActivityResult(CreateDocument("application/json")) {
        // markBackup runs only after write returns, so a failed write never records a backup time.
        if (it != null) { write(it, vm.backup()); vm.markBackup(); last = vm.lastBackup() }
    }
    // On the list page shopId is null. On a shop page it is that shop's id, so the same launcher
    // serves both buttons.
    val export = rememberLauncherForActivityResult(CreateDocument("text/csv")) { if (it != null) write(it, vm.csv(shopId)) }
    val restore = rememberLauncherForActivityResult(OpenDocument()) {
        // Only reads the file. Parsing waits until the user picks Replace or Merge in restoreWith.
        if (it != null) pending = context.contentResolver.openInputStream(it)!!.use { s -> s.reader().readText() }
    }
    Scaffold(snackbarHost = { SnackbarHost(snack) }) { pad ->
        Column(Modifier.padding(pad).padding(16.dp)) {
            // If the id matches no shop, for example one just deleted, this falls back to the list
            // page.
            val shop = vm.shops.firstOrNull { it.id == shopId }
            if (shop == null) {
                Text("Total due: ${vm.totalDue()}", style = MaterialTheme.typography.headlineSmall)
                Text("Last backup: " + if (last == 0L) "never" else date(last))
                FlowRow {
                    Button({ dialog = "shop" }) { Text("Add shop") }
                    TextButton({ backup.launch("baki-backup.json") }) { Text("Backup") }
                    TextButton({ restore.launch(arrayOf("*/*")) }) { Text("Restore") }
                    TextButton({ export.launch("baki.csv") }) { Text("Export CSV") }
                }
                LazyColumn {
                    items(vm.shops) { s ->
                        Row(Modifier.fillMaxWidth().clickable { shopId = s.id }.padding(vertical = 12.dp)) {
                            Text(s.name, Modifier.weight(1f)); Text("${vm.balance(s.id)}")
                        }
                    }
                }
            } else {
                // BackHandler is composed only on the shop page, so system back returns to the
                // list there and acts normally on the list.
                BackHandler { shopId = null }
                TextButton({ shopId = null }) { Text("Back") }
                Text(shop.name, style = MaterialTheme.typography.headlineSmall)
                Text(shop.phone); Text(shop.address)
                Text("Total due added: ${vm.totalDueAdded(shop.id)}")
                Text("Total paid: ${vm.totalPaid(shop.id)}")
                Text("Balance: ${vm.balance(shop.id)}")
                FlowRow {
                    // The dialog holds the enum name so the else branch below can turn it back
                    // with TxType.valueOf.
                    Button({ dialog = TxType.DUE.name }) { Text("Due") }
                    Button({ dialog = TxType.PAYMENT.name }) { Text("Payment") }
                    TextButton({ export.launch("baki.csv") }) { Text("Export CSV") }
                    TextButton({ dialog = "delete" }) { Text("Delete shop") }
                }
                LazyColumn {
                    // Rows are sorted oldest first, so the newest transaction is at the bottom.
                    items(vm.txs.filter { it.shopId == shop.id }.sortedBy { it.timestamp }) { t ->
                        Row(Modifier.fillMaxWidth()) {
                            Text("${t.type} ${t.amount} ${t.note}\n${date(t.timestamp)}", Modifier.weight(1f))
                            TextButton({
                                // deleteTx returns the removed transaction, or null if nothing was
                                // removed. Undo hands that same object to restoreTx.
                                vm.deleteTx(t.id)?.let { tx ->
                                    scope.launch {
                                        if (snack.showSnackbar("Transaction deleted", "Undo") == SnackbarResult.ActionPerformed) vm.restoreTx(tx)
                                    }
                                }
                            }) { Text("Delete") }
                        }
                    }
                }
            }
        }
    }
    val close = { dialog = "" }
    when (dialog) {
        "shop" -> Form(listOf("Name", "Phone", "Address", "Opening balance"), close,
            { it[0].isNotBlank() && (it[3].isEmpty() || it[3].toLongOrNull() != null) }) {
            // An empty opening balance is stored as 0.
            vm.addShop(it[0], it[1], it[2], it[3].toLongOrNull() ?: 0)
        }
        "delete" -> AlertDialog(close, text = { Text("Delete this shop and its transactions?") },
            confirmButton = { TextButton({ vm.deleteShop(shopId!!); shopId = null; close() }) { Text("Delete") } },
            dismissButton = { TextButton(close) { Text("Cancel") } })
        "" -> {}
        else -> Form(listOf("Amount", "Note"), close, { (it[0].toLongOrNull() ?: 0) > 0 }) {
            // toLong cannot fail here, because Save is enabled only after the amount parsed.
            vm.addTx(shopId!!, it[0].toLong(), TxType.valueOf(dialog), it[1])
        }
    }
    pending?.let { json ->
        fun restoreWith(replace: Boolean) {
            // pending is cleared first, so the dialog closes even when restore throws.
            pending = null
            val msg = try {
                vm.restore(json, replace).let { (s, t) -> "Restored: $s shops, $t transactions" }
            } catch (e: Exception) { e.message ?: e.toString() }
            scope.launch { snack.showSnackbar(msg) }
        }
        AlertDialog({ pending = null }, text = { Text("Replace the data with the backup, or merge it in?") },
            confirmButton = {
                TextButton({ restoreWith(true) }) { Text("Replace") }
                TextButton({ restoreWith(false) }) { Text("Merge") }
            },
            dismissButton = { TextButton({ pending = null }) { Text("Cancel") } })
    }
}

/** One text field per label; Save is enabled while valid accepts their values. */
@Composable
private fun Form(labels: List<String>, close: () -> Unit, valid: (List<String>) -> Boolean, save: (List<String>) -> Unit) {
    // Every field starts empty. The dialog leaves composition on close, so reopening it gives a
    // fresh form.
    val values = remember { labels.map { "" }.toMutableStateList() }
    AlertDialog(close, text = {
        Column { labels.forEachIndexed { i, l -> OutlinedTextField(values[i], { values[i] = it }, label = { Text(l) }) } }
    }, confirmButton = { TextButton({ save(values.toList()); close() }, enabled = valid(values)) { Text("Save") } },
        dismissButton = { TextButton(close) { Text("Cancel") } })
}

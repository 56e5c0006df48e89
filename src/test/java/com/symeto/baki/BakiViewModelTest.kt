/*
 * Tests BakiViewModel directly under Robolectric: totals, validation, saving to and reloading from
 * files, delete and undo, backup restore by replace or merge, rejection of bad backups, and CSV
 * quoting. Each new instance is built on the same application, so it reads whatever earlier
 * instances wrote.
 */
package com.symeto.baki

import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class BakiViewModelTest {
    private val app = RuntimeEnvironment.getApplication()
    private val vm = BakiViewModel(app)
    private fun id(name: String) = vm.shops.first { it.name == name }.id

    @Test fun shopsAndTransactionsPersist() {
        vm.addShop("A", "", "", 0)
        // A zero opening balance creates no transaction.
        assertTrue(vm.txs.isEmpty())
        vm.addShop("B", "", "", 500)
        vm.addTx(id("B"), 100, TxType.DUE, "")
        vm.addTx(id("B"), 200, TxType.PAYMENT, "")
        assertThrows(IllegalArgumentException::class.java) { vm.addTx(id("B"), 0, TxType.DUE, "") }
        // Balance is 500 + 100 - 200 = 400. Due added, 600, includes the opening balance.
        assertEquals(listOf(400L, 600L, 200L), listOf(vm.balance(id("B")), vm.totalDueAdded(id("B")), vm.totalPaid(id("B"))))
        // A fresh instance must load exactly the same shops and transactions from disk.
        val again = BakiViewModel(app)
        assertEquals(vm.shops to vm.txs, again.shops to again.txs)
        File(app.filesDir, "baki_data.json").writeText("x")
        BakiViewModel(app).addShop("C", "", "", 0)
        // After a corrupt data file is loaded and a write follows, its old contents are found in
        // baki_data.bad.
        assertEquals("x", File(app.filesDir, "baki_data.bad").readText())
    }

    @Test fun deleteAndRestore() {
        vm.addShop("A", "", "", 500)
        val tx = vm.deleteTx(vm.txs[0].id)!!
        // A second delete of the same id returns null.
        assertNull(vm.deleteTx(tx.id))
        // Restoring the same transaction twice leaves only one copy.
        vm.restoreTx(tx); vm.restoreTx(tx)
        assertEquals(listOf(tx), vm.txs)
        vm.addShop("B", "", "", 70)
        vm.deleteShop(id("A"))
        // Deleting A removed its transaction, leaving only B's 70.
        assertEquals(70L, vm.totalDue())
        assertEquals(1, vm.txs.size)
    }

    @Test fun backupRestoreAndCsv() {
        // Quotes and a comma test CSV escaping.
        val name = "A \"1\", B"
        vm.addShop(name, "", "", 500)
        vm.addTx(id(name), 9, TxType.DUE, "x")
        val json = vm.backup()
        val before = vm.shops to vm.txs
        vm.deleteShop(id(name))
        assertEquals(1 to 2, vm.restore(json, true))
        assertEquals(before, vm.shops to vm.txs)
        vm.deleteTx(vm.txs[1].id)
        // Merge brings back the deleted transaction, while the existing shop keeps its name
        // instead of the "Z"-prefixed one.
        assertEquals(1 to 2, vm.restore(json.replace("\"name\": \"", "\"name\": \"Z"), false))
        assertEquals(before.first, vm.shops)
        // A changed format marker, a transaction pointing to an unknown shop, and non-JSON text
        // must all throw without changing the shops.
        for (bad in listOf(json.replace("baki-backup", "x"), json.replace("\"shopId\": \"", "\"shopId\": \"?"), "x"))
            assertThrows(Exception::class.java) { vm.restore(bad, true) }
        assertEquals(before.first, vm.shops)
        // Timestamp 0 makes this the earliest transaction, so it is the first data row.
        vm.restoreTx(Tx("old", id(name), 5, TxType.DUE, "n", 0))
        val rows = vm.csv(id(name)).lines()
        // Inner quotes are doubled and the field is wrapped in quotes: A "1", B becomes "A ""1"",
        // B".
        assertTrue(rows[1].startsWith("\"A \"\"1\"\", B\",") && rows[1].endsWith(",DUE,5,\"n\""))
    }
}

/*
 * Keeps a ledger of shops and their transactions as Compose state, loaded from LocalStore when the
 * view model is built. Each change builds new lists, saves them through the store, and only then
 * assigns them to the observable properties, so a save that throws leaves the state as it was.
 * Balances are worked out on demand by filtering txs by shop id, with payments counted as
 * negative. Backup, restore and CSV export all work on the same two lists.
 */
package com.symeto.baki

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import com.symeto.baki.TxType.OPENING_BALANCE
import com.symeto.baki.TxType.PAYMENT
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID

class BakiViewModel(private val app: Context) : ViewModel() {

    private val store = LocalStore(app)
    var shops by mutableStateOf<List<Shop>>(emptyList())
        private set
    var txs by mutableStateOf<List<Tx>>(emptyList())
        private set

    init { reload() }

    fun reload() {
        val (s, t) = store.read()
        shops = s
        txs = t
    }

    /** Non-payment amounts minus payments for this shop. */
    fun balance(shopId: String): Long =
        txs.filter { it.shopId == shopId }.sumOf { if (it.type == PAYMENT) -it.amount else it.amount }

    /**
     * Calls balance once per shop, so every transaction is scanned once for each shop, and
     * transactions whose shopId matches no shop are left out of the total.
     */
    fun totalDue(): Long = shops.sumOf { balance(it.id) }

    /** Sum of all non-payment amounts for this shop. Doesn't subtract payments. */
    fun totalDueAdded(shopId: String): Long =
        txs.filter { it.shopId == shopId && it.type != PAYMENT }.sumOf { it.amount }

    /** Sum of payments received from this shop. */
    fun totalPaid(shopId: String): Long =
        txs.filter { it.shopId == shopId && it.type == PAYMENT }.sumOf { it.amount }

    fun addShop(name: String, phone: String, address: String, opening: Long) {
        // A blank name throws IllegalArgumentException before anything is saved.
        require(name.isNotBlank())
        val s = Shop(UUID.randomUUID().toString(), name.trim(), phone.trim(), address.trim())
        // An opening of zero or less adds no transaction; an opening of 500 adds one
        // OPENING_BALANCE entry, so the shop's balance starts at 500.
        val newTxs = if (opening > 0)
            txs + Tx(UUID.randomUUID().toString(), s.id, opening, OPENING_BALANCE, "Opening balance")
        else txs
        val newShops = shops + s
        store.save(newShops, newTxs)
        shops = newShops; txs = newTxs
    }

    fun addTx(shopId: String, amount: Long, type: TxType, note: String) {
        // The amount must be positive, and the type sets its sign: a PAYMENT of 200 lowers the
        // balance by 200. The shopId is not checked against shops.
        require(amount > 0)
        val newTxs = txs + Tx(UUID.randomUUID().toString(), shopId, amount, type, note.trim())
        store.save(shops, newTxs)
        txs = newTxs
    }

    /** Removes the transaction and returns it, or null if no transaction has this id. */
    fun deleteTx(id: String): Tx? {
        val removed = txs.firstOrNull { it.id == id } ?: return null
        val newTxs = txs.filterNot { it.id == id }
        store.save(shops, newTxs)
        txs = newTxs
        return removed
    }

    /** Re-adds a transaction. No-op if one with the same id is already present. */
    fun restoreTx(tx: Tx) {
        // Checking the id makes a repeated restore harmless. A restored transaction goes to the
        // end of the list, not back to its old position.
        if (txs.any { it.id == tx.id }) return
        val newTxs = txs + tx
        store.save(shops, newTxs)
        txs = newTxs
    }

    fun deleteShop(id: String) {
        val newShops = shops.filterNot { it.id == id }
        // Removes the shop's transactions along with it, so none are left pointing at a missing
        // shop.
        val newTxs = txs.filterNot { it.shopId == id }
        store.save(newShops, newTxs)
        shops = newShops; txs = newTxs
    }

    fun backup(): String = store.encode(shops, txs)

    fun markBackup() = store.markBackup()
    fun lastBackup(): Long = store.lastBackup()

    fun restore(json: String, replace: Boolean): Pair<Int, Int> {
        val (incomingShops, incomingTxs) = store.validateAndDecode(json)
        // Replace mode throws away all current shops and transactions.
        if (replace) {
            store.save(incomingShops, incomingTxs)
            shops = incomingShops; txs = incomingTxs
            return incomingShops.size to incomingTxs.size
        }
        // On an id clash, the record already held wins. The returned counts are totals after the
        // merge: 3 shops plus 2 incoming, one a duplicate, returns 4.
        val shopIds = shops.map { it.id }.toSet()
        val newShops = shops + incomingShops.filter { it.id !in shopIds }
        val txIds = txs.map { it.id }.toSet()
        val newTxs = txs + incomingTxs.filter { it.id !in txIds }
        store.save(newShops, newTxs)
        shops = newShops; txs = newTxs
        return newShops.size to newTxs.size
    }

    /** CSV with header. Pass shopId to export just one shop, null for all. */
    fun csv(shopId: String? = null): String {
        val list = txs.filter { shopId == null || it.shopId == shopId }.sortedBy { it.timestamp }
        val sb = StringBuilder("Shop,Date,Time,Type,Amount,Note\n")
        // Quotes a field and doubles any quotes inside it, so say "hi" becomes "say ""hi""". Date,
        // time, type and amount are written without quotes.
        fun esc(s: String) = "\"" + s.replace("\"", "\"\"") + "\""
        for (t in list) {
            val shopName = shops.firstOrNull { it.id == t.shopId }?.name ?: ""
            // Dates and times use the default locale and the device time zone.
            val date = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(Date(t.timestamp))
            val time = SimpleDateFormat("HH:mm:ss", Locale.getDefault()).format(Date(t.timestamp))
            sb.append(esc(shopName)).append(',').append(date).append(',').append(time).append(',')
                .append(t.type.name).append(',').append(t.amount).append(',').append(esc(t.note)).append('\n')
        }
        return sb.toString()
    }
}

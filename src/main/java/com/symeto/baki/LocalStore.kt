/*
 * Keeps the app's shops and transactions in one JSON file in app storage, and the last backup time
 * in private preferences. read loads the file, and save rewrites it through a temp file. Both
 * share encode and the parse helpers, so the data file and backups have one layout.
 * validateAndDecode checks imported backup text before its lists are used.
 */
package com.symeto.baki

import android.content.Context
import android.content.SharedPreferences
import java.io.File
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class LocalStore(private val context: Context) {
    private val dataFile: File get() = File(context.filesDir, "baki_data.json")
    private val prefs: SharedPreferences get() = context.getSharedPreferences("baki_settings", Context.MODE_PRIVATE)

    fun read(): Pair<List<Shop>, List<Tx>> {
        // A missing file means nothing is stored yet, so two empty lists are returned without
        // error.
        if (!dataFile.exists()) return emptyList<Shop>() to emptyList()
        return try {
            val root = JSONObject(dataFile.readText(Charsets.UTF_8))
            root.parseShops() to root.parseTxs()
        } catch (e: Exception) {
            // The damaged file is kept.
            dataFile.renameTo(File(context.filesDir, "baki_data.bad"))
            emptyList<Shop>() to emptyList()
        }
    }

    /**
     * The type is written by its enum name, so parseTxs can read it back with valueOf; the output
     * is indented two spaces.
     */
    fun encode(shops: List<Shop>, txs: List<Tx>): String = JSONObject()
        .put("format", "baki-backup")
        .put("version", 1)
        .put("backupCreatedAt", System.currentTimeMillis())
        .put("shops", JSONArray(shops.map {
            JSONObject().put("id", it.id).put("name", it.name).put("phone", it.phone)
                .put("address", it.address).put("createdAt", it.createdAt)
        }))
        .put("transactions", JSONArray(txs.map {
            JSONObject().put("id", it.id).put("shopId", it.shopId).put("amount", it.amount)
                .put("type", it.type.name).put("note", it.note).put("timestamp", it.timestamp)
        }))
        .toString(2)

    fun save(shops: List<Shop>, txs: List<Tx>) {
        // Write to a temp file and move it into place; write directly if the rename fails.
        val tmp = File(context.filesDir, "baki_data.tmp")
        tmp.writeText(encode(shops, txs), Charsets.UTF_8)
        // The fallback encodes again, so its backupCreatedAt can differ from the temp copy's.
        if (!tmp.renameTo(dataFile)) { dataFile.writeText(encode(shops, txs), Charsets.UTF_8); tmp.delete() }
    }

    @Throws(JSONException::class)
    fun validateAndDecode(json: String): Pair<List<Shop>, List<Tx>> {
        val root = JSONObject(json)
        // Malformed JSON throws JSONException first, and a missing format key reads as an empty
        // string and fails here.
        require(root.optString("format") == "baki-backup") { "Invalid BakiLedger backup file." }
        val shops = root.parseShops(); val txs = root.parseTxs(); val ids = shops.map(Shop::id).toSet()
        // Each transaction must point at a shop in the same backup, and amounts of zero or less
        // are refused.
        require(txs.all { it.shopId in ids }) { "Backup contains an unknown shop reference." }
        require(txs.all { it.amount > 0 }) { "Backup contains an invalid amount." }
        return shops to txs
    }

    /**
     * 0 means no backup has been marked yet.
     */
    fun lastBackup(): Long = prefs.getLong("last_backup", 0L)
    fun markBackup() = prefs.edit().putLong("last_backup", System.currentTimeMillis()).apply()

    /**
     * id and name are required, and a missing phone or address reads as empty and a missing
     * createdAt as 0.
     */
    private fun JSONObject.parseShops(): List<Shop> = (optJSONArray("shops") ?: JSONArray()).let { a ->
        List(a.length()) { val o = a.getJSONObject(it); Shop(o.getString("id"), o.getString("name"), o.optString("phone"), o.optString("address"), o.optLong("createdAt")) }
    }
    /**
     * amount and type are required, and an unknown type name makes valueOf throw.
     */
    private fun JSONObject.parseTxs(): List<Tx> = (optJSONArray("transactions") ?: JSONArray()).let { a ->
        List(a.length()) { val o = a.getJSONObject(it); Tx(o.getString("id"), o.getString("shopId"), o.getLong("amount"), TxType.valueOf(o.getString("type")), o.optString("note"), o.optLong("timestamp")) }
    }
}

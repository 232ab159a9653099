/*
 * Keeps the exam QR history as one JSON array string under a single key in private
 * SharedPreferences. getAll parses that string, and save and delete each read the full array,
 * build a new one and write it back whole with apply(). New entries go at the front, so the list
 * stays newest first.
 */
package com.obmeria.ujianpintarguru

import android.content.Context

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

object QRHistoryManager {

    private const val PREF_NAME = "qr_history"
    private const val KEY_HISTORY = "items"

    /**
     * Returns an empty array when nothing is stored or the stored text fails to parse.
     */
    fun getAll(context: Context): JSONArray {
        val prefs = context.getSharedPreferences(
            PREF_NAME,
            Context.MODE_PRIVATE
        )
        val data = prefs.getString(
            KEY_HISTORY,
            "[]"
        ) ?: "[]"
        return try {
            JSONArray(data)
        } catch (e: Exception) {
            JSONArray()
        }
    }

    /**
     * The id and tanggal come from two separate currentTimeMillis calls, so they can differ by a
     * millisecond. The id is stored as a string, for example "1715000000000".
     */
    @Throws(JSONException::class)
    fun save(
        context: Context,
        link: String,
        mapel: String,
        kelas: String,
        durasi: Int
    ) {
        val history = getAll(context)
        val newItem = JSONObject().apply {
            put(
                "id",
                System.currentTimeMillis().toString()
            )
            put(
                "link",
                link
            )
            put(
                "mapel",
                mapel
            )
            put(
                "kelas",
                kelas
            )
            put(
                "durasi",
                durasi
            )
            put(
                "tanggal",
                System.currentTimeMillis()
            )
        }

        val newArray = JSONArray()

        // item baru paling atas
        newArray.put(newItem)
        // Copying old items after the new one keeps newest-first order. No size limit is applied,
        // so the array grows with every save.
        for (i in 0 until history.length()) {

            newArray.put(
                history.getJSONObject(i)
            )
        }

        val prefs = context.getSharedPreferences(
            PREF_NAME,
            Context.MODE_PRIVATE
        )
        prefs.edit()
            .putString(
                KEY_HISTORY,
                newArray.toString()
            )
            .apply()
    }

    /**
     * Removes every entry whose id equals the given one. An unknown id rewrites the array
     * unchanged.
     */
    fun delete(
        context: Context,
        id: String
    ) {
        val oldArray = getAll(context)
        val newArray = JSONArray()

        for (i in 0 until oldArray.length()) {
            val item = oldArray.getJSONObject(i)
            // skip item yang dihapus
            if (item.optString("id") != id) {
                newArray.put(item)
            }
        }
        // apply() updates the in-memory preferences at once and writes to disk later, so a getAll
        // right after this call already sees the removal.
        context.getSharedPreferences(
            PREF_NAME,
            Context.MODE_PRIVATE
        )
            .edit()
            .putString(
                KEY_HISTORY,
                newArray.toString()
            )
            .apply()
    }
}

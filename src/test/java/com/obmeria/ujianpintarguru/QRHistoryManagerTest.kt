/*
 * Checks QRHistoryManager's storage. A corrupt stored value reads as an empty list. Saves are kept
 * as one JSON array under items in the qr_history preferences, newest first, and delete removes
 * the entry with the given id.
 */
package com.obmeria.ujianpintarguru

import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class QRHistoryManagerTest {

    @Test
    fun keepsOneJsonArrayNewestFirstAndDeletesById() {
        val app = RuntimeEnvironment.getApplication()
        val prefs = app.getSharedPreferences("qr_history", Context.MODE_PRIVATE)
        // A stored value that is not JSON must give an empty array rather than an exception.
        prefs.edit().putString("items", "bukan json").commit()
        assertEquals(0, QRHistoryManager.getAll(app).length())

        QRHistoryManager.save(app, "https://a.example/form", "Fisika", "XI", 60)
        // Keeps the two saves at different milliseconds so that their ids differ.
        Thread.sleep(2)
        QRHistoryManager.save(app, "https://b.example/form", "Kimia", "XII", 45)

        val all = QRHistoryManager.getAll(app)
        assertEquals(all.toString(), prefs.getString("items", null))
        assertEquals(2, all.length())
        val newest = all.getJSONObject(0)
        assertEquals("https://b.example/form", newest.getString("link"))
        assertEquals("Kimia", newest.getString("mapel"))
        assertEquals("XII", newest.getString("kelas"))
        assertEquals(45, newest.getInt("durasi"))
        assertEquals("Fisika", all.getJSONObject(1).getString("mapel"))

        QRHistoryManager.delete(app, newest.getString("id"))
        val left = QRHistoryManager.getAll(app)
        assertEquals(1, left.length())
        assertEquals("Fisika", left.getJSONObject(0).getString("mapel"))
    }
}

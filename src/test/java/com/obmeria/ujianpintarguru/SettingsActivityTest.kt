/*
 * Tests the settings screen. On first open it shows empty names, a default durasi of 90, the
 * Terang theme and the version, and a valid save is read back into a newly opened screen. Invalid
 * input marks the offending field with an error and writes nothing to the pengaturan_guru
 * preferences.
 */
package com.obmeria.ujianpintarguru

import android.content.Context
import android.view.View
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SettingsActivityTest {

    private fun open() = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()

    private fun SettingsActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    private fun SettingsActivity.fill(guru: String, sekolah: String, durasi: String) {
        findViewById<EditText>(R.id.etNamaGuru).setText(guru)
        findViewById<EditText>(R.id.etNamaSekolah).setText(sekolah)
        findViewById<EditText>(R.id.etDurasiDefault).setText(durasi)
    }

    @Test
    fun showsDefaultsThenSavesAndRestoresValues() {
        val first = open()
        assertEquals("", first.text(R.id.etNamaGuru))
        assertEquals("", first.text(R.id.etNamaSekolah))
        assertEquals("90", first.text(R.id.etDurasiDefault))
        // The theme spinner starts on Terang; the save below switches it to position 1.
        assertEquals("Terang", first.findViewById<Spinner>(R.id.spTema).selectedItem)
        // The manifest's versionName.
        assertEquals("Versi 1.0", first.text(R.id.tvVersi))

        first.fill("Bu Sari", "SMA Negeri 1", "120")
        first.findViewById<Spinner>(R.id.spTema).setSelection(1)
        first.findViewById<View>(R.id.btnSimpanPengaturan).performClick()
        assertEquals("Pengaturan berhasil disimpan", ShadowToast.getTextOfLatestToast())

        // This is a new activity instance, so the values it shows must have been read back from
        // storage.
        val again = open()
        assertEquals("Bu Sari", again.text(R.id.etNamaGuru))
        assertEquals("SMA Negeri 1", again.text(R.id.etNamaSekolah))
        assertEquals("120", again.text(R.id.etDurasiDefault))
        assertEquals(1, again.findViewById<Spinner>(R.id.spTema).selectedItemPosition)
    }

    @Test
    fun checksMarkTheirFieldAndSaveNothing() {
        // Each case breaks one field: a name that is only a space counts as empty, and durasi must
        // be a number above 0.
        val cases = listOf(
            Triple("", "SMA", "90") to R.id.etNamaGuru,
            Triple("Bu Sari", " ", "90") to R.id.etNamaSekolah,
            Triple("Bu Sari", "SMA", "") to R.id.etDurasiDefault,
            Triple("Bu Sari", "SMA", "abc") to R.id.etDurasiDefault,
            Triple("Bu Sari", "SMA", "0") to R.id.etDurasiDefault,
            Triple("Bu Sari", "SMA", "-5") to R.id.etDurasiDefault,
        )
        for ((fields, field) in cases) {
            val activity = open()
            activity.fill(fields.first, fields.second, fields.third)
            activity.findViewById<View>(R.id.btnSimpanPengaturan).performClick()

            assertNotNull(activity.findViewById<EditText>(field).error)
            val saved = activity.getSharedPreferences("pengaturan_guru", Context.MODE_PRIVATE)
            // nama_guru is absent only if the failed save wrote nothing; no earlier case saves, so
            // this holds for every case.
            assertFalse(saved.contains("nama_guru"))
        }
    }
}

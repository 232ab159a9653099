/*
 * Shows a settings screen that loads the teacher name, school name, default duration and theme
 * from a private preferences file, lets the user edit them and writes them back. onCreate binds
 * the views, fills the theme spinner and its saved selection, then fills the text fields. The save
 * button validates the input and stores all four values in one editor batch. The theme is stored
 * as the spinner's label text, so the labels in setupTema and its `when` mapping must stay
 * identical.
 */
package com.obmeria.ujianpintarguru

import android.content.SharedPreferences
import android.os.Bundle
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity

class SettingsActivity : AppCompatActivity() {

    /**
     * Lazy, so the preferences file is opened on first use inside onCreate rather than at
     * construction, when the Activity has no usable context yet.
     */
    private val pref: SharedPreferences by lazy { getSharedPreferences("pengaturan_guru", MODE_PRIVATE) }

    private lateinit var etNamaGuru: EditText
    private lateinit var etNamaSekolah: EditText
    private lateinit var etDurasiDefault: EditText
    private lateinit var spTema: Spinner
    private lateinit var tvVersi: TextView
    private lateinit var btnSimpan: Button

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)

        etNamaGuru = findViewById(R.id.etNamaGuru)
        etNamaSekolah = findViewById(R.id.etNamaSekolah)
        etDurasiDefault = findViewById(R.id.etDurasiDefault)
        spTema = findViewById(R.id.spTema)
        tvVersi = findViewById(R.id.tvVersi)
        btnSimpan = findViewById(R.id.btnSimpanPengaturan)

        setupTema()
        loadSettings()

        val info = packageManager.getPackageInfo(packageName, 0)
        tvVersi.text = "Versi " + info.versionName

        btnSimpan.setOnClickListener { simpanPengaturan() }
    }

    private fun setupTema() {
        val tema = arrayOf("Terang", "Gelap", "Ikuti Sistem")
        val adapter = ArrayAdapter(this, android.R.layout.simple_spinner_item, tema)
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        spTema.adapter = adapter

        // Any stored value other than the two matched labels, including a missing key, selects
        // position 0; for example "Gelap" gives 1.
        val temaTersimpan = pref.getString("tema", "Terang") ?: "Terang"
        val posisi = when (temaTersimpan) {
            "Gelap" -> 1
            "Ikuti Sistem" -> 2
            else -> 0
        }
        spTema.setSelection(posisi)
    }

    private fun loadSettings() {
        etNamaGuru.setText(pref.getString("nama_guru", ""))
        etNamaSekolah.setText(pref.getString("nama_sekolah", ""))
        // The duration falls back to 90 when the key is absent and is shown as text, so it must
        // parse back to an Int on save.
        etDurasiDefault.setText(pref.getInt("durasi_default", 90).toString())
    }

    private fun simpanPengaturan() {
        val namaGuru = etNamaGuru.text.toString().trim()
        val namaSekolah = etNamaSekolah.text.toString().trim()
        // toIntOrNull returns null for empty, non-numeric or out-of-Int-range text such as "abc"
        // or "99999999999", and the check below rejects those.
        val durasi = etDurasiDefault.text.toString().toIntOrNull()

        // Checks run in field order and return at the first failure, so only one field gets an
        // error and focus per tap, and nothing is saved.
        if (namaGuru.isEmpty()) {
            etNamaGuru.error = "Nama guru harus diisi"
            etNamaGuru.requestFocus()
            return
        }
        if (namaSekolah.isEmpty()) {
            etNamaSekolah.error = "Nama sekolah harus diisi"
            etNamaSekolah.requestFocus()
            return
        }
        // Zero and negative values are rejected as well; for example "0" parses to 0 and fails.
        if (durasi == null || durasi <= 0) {
            etDurasiDefault.error = "Masukkan durasi yang valid"
            etDurasiDefault.requestFocus()
            return
        }

        // apply updates the in-memory values at once and writes to disk in the background, with
        // all four keys in a single commit.
        pref.edit()
            .putString("nama_guru", namaGuru)
            .putString("nama_sekolah", namaSekolah)
            .putInt("durasi_default", durasi)
            .putString("tema", spTema.selectedItem.toString())
            .apply()

        Toast.makeText(this, "Pengaturan berhasil disimpan", Toast.LENGTH_SHORT).show()
    }
}

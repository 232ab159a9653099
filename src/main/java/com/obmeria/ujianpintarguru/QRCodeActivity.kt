/*
 * Builds an exam QR code from a link, subject, class and duration, and lets the user save it to
 * the gallery or share it. generateQrCode validates the four fields, packs them into a JSON
 * string, renders it with ZXing into a bitmap and keeps that bitmap in qrBitmap. saveQrCode and
 * shareQrCode read only that field, so they do nothing until a render has succeeded. When the
 * activity starts with the from_history extra, the fields are prefilled from the intent and a code
 * is generated at once without adding a history entry. A banner helper is created in onCreate and
 * receives the resume, pause and destroy callbacks.
 */
package com.obmeria.ujianpintarguru

import android.content.ContentValues
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter
import com.obmeria.ujianpintarguru.ads.BannerAdHelper
import java.io.OutputStream
import org.json.JSONObject

class QRCodeActivity : AppCompatActivity() {

    private lateinit var etLink: EditText
    private lateinit var etMapel: EditText
    private lateinit var etKelas: EditText
    private lateinit var etDurasi: EditText

    private lateinit var ivQrCode: ImageView
    private lateinit var tvQrInfo: TextView
    private lateinit var btnSimpanQr: Button
    private lateinit var btnBagikanQr: Button

    private var bannerAdHelper: BannerAdHelper? = null
    /**
     * Stays null until a render completes, and the save and share handlers return early while it
     * is null; their buttons also stay hidden until then.
     */
    private var qrBitmap: Bitmap? = null
    /**
     * JSON payload of the latest generation, assigned just before encoding starts.
     */
    private var qrData: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_qrcode)

        val bannerContainer = findViewById<FrameLayout>(R.id.bannerContainer)

        bannerAdHelper = BannerAdHelper(
            activity = this,
            container = bannerContainer
        )

        bannerAdHelper?.loadBanner()

        etLink = findViewById(R.id.etLink)
        etMapel = findViewById(R.id.etMapel)
        etKelas = findViewById(R.id.etKelas)
        etDurasi = findViewById(R.id.etDurasi)

        ivQrCode = findViewById(R.id.ivQrCode)
        tvQrInfo = findViewById(R.id.tvQrInfo)
        btnSimpanQr = findViewById(R.id.btnSimpanQr)
        btnBagikanQr = findViewById(R.id.btnBagikanQr)

        val btnGenerateQr = findViewById<Button>(R.id.btnGenerateQr)

        btnGenerateQr.setOnClickListener {
            generateQrCode()
        }

        btnSimpanQr.setOnClickListener {
            saveQrCode()
        }

        btnBagikanQr.setOnClickListener {
            shareQrCode()
        }

        // The same flag is read again inside generateQrCode. Regenerating in this activity
        // instance, even after editing the fields, therefore never saves a new history entry.
        if (intent.getBooleanExtra("from_history", false)) {
            etLink.setText(intent.getStringExtra("link") ?: "")
            etMapel.setText(intent.getStringExtra("mapel") ?: "")
            etKelas.setText(intent.getStringExtra("kelas") ?: "")
            // A missing durasi extra falls back to 60 minutes. The int is turned back into text so
            // generateQrCode parses it exactly like typed input.
            etDurasi.setText(
                intent.getIntExtra("durasi", 60).toString()
            )

            generateQrCode()
        }
    }

    override fun onResume() {
        super.onResume()
        bannerAdHelper?.onResume()
    }

    override fun onPause() {
        bannerAdHelper?.onPause()
        super.onPause()
    }

    override fun onDestroy() {
        bannerAdHelper?.onDestroy()
        super.onDestroy()
    }

    private fun generateQrCode() {
        val link = etLink.text.toString().trim()
        val mapel = etMapel.text.toString().trim()
        val kelas = etKelas.text.toString().trim()
        // toIntOrNull gives null for blank or non-numeric text such as "90 menit" and for numbers
        // beyond Int range. Those inputs get the incomplete-data toast rather than the range
        // error.
        val durasi = etDurasi.text.toString().trim().toIntOrNull()

        if (link.isEmpty() || mapel.isEmpty() || kelas.isEmpty() || durasi == null) {
            Toast.makeText(this, "Lengkapi semua data ujian!", Toast.LENGTH_SHORT).show()
            return
        }

        // For example, 0 or 601 puts an error on the duration field and stops, while 1 and 600
        // pass.
        if (durasi !in 1..600) {
            etDurasi.error = "Durasi harus 1 sampai 600 menit"
            return
        }

        val validUri = Uri.parse(link)
        val scheme = validUri.scheme?.lowercase()

        if (scheme != "http" && scheme != "https") {
            etLink.error = "Masukkan link Google Form yang valid"
            return
        }

        // Any exception thrown while building the JSON, encoding, allocating the bitmap or saving
        // history is caught and shown in a long toast with its message.
        try {
            val json = JSONObject()
            json.put("type", "ujian")
            json.put("link", link)
            json.put("mapel", mapel)
            json.put("kelas", kelas)
            json.put("durasi", durasi)

            qrData = json.toString()

            val writer = QRCodeWriter()
            // MARGIN sets the quiet zone to two modules. Requesting 600 by 600 makes ZXing scale
            // the symbol up, so the returned matrix is at least that size.
            val hints = mapOf(EncodeHintType.MARGIN to 2)

            val bitMatrix = writer.encode(
                qrData,
                BarcodeFormat.QR_CODE,
                600,
                600,
                hints
            )

            // The bitmap is sized from the matrix, not from the requested 600, so every matrix
            // cell gets exactly one pixel.
            val width = bitMatrix.width
            val height = bitMatrix.height

            // RGB_565 has no alpha and uses two bytes per pixel, which is enough for black and
            // white. A 600 by 600 image takes 720,000 bytes.
            val bitmap = Bitmap.createBitmap(
                width,
                height,
                Bitmap.Config.RGB_565
            )

            // Each pixel is set with its own call, 360,000 calls for 600 by 600, and they run on
            // the main thread inside the click handler.
            for (x in 0 until width) {
                for (y in 0 until height) {
                    bitmap.setPixel(
                        x,
                        y,
                        if (bitMatrix[x, y]) Color.BLACK else Color.WHITE
                    )
                }
            }

            // Stored before the history save and the info text, so save and share can use the
            // image even if a later step throws.
            qrBitmap = bitmap

            ivQrCode.setImageBitmap(bitmap)
            ivQrCode.visibility = View.VISIBLE

            val fromHistory = intent.getBooleanExtra("from_history", false)

            // The history receives the trimmed field values and the parsed duration, not the JSON
            // string.
            if (!fromHistory) {
                QRHistoryManager.save(
                    this,
                    link,
                    mapel,
                    kelas,
                    durasi
                )
            }

            // trimIndent removes the shared leading indentation and the blank first and last
            // lines, which leaves three left-aligned lines.
            tvQrInfo.text = """
                Mata Pelajaran: $mapel
                Kelas: $kelas
                Durasi: $durasi menit
            """.trimIndent()

            tvQrInfo.visibility = View.VISIBLE
            btnSimpanQr.visibility = View.VISIBLE
            btnBagikanQr.visibility = View.VISIBLE

        } catch (e: Exception) {
            Toast.makeText(
                this,
                "Gagal membuat QR Code: ${e.message}",
                Toast.LENGTH_LONG
            ).show()
        }
    }

    /**
     * Writes qrBitmap as a PNG into Pictures/UjianPintarGuru through MediaStore and reports the
     * result in a toast. The millisecond timestamp in the name gives repeated saves distinct
     * files. RELATIVE_PATH is a MediaStore column from API 29.
     */
    private fun saveQrCode() {
        val bitmap = qrBitmap ?: return

        try {
            val filename = "QR_Ujian_${System.currentTimeMillis()}.png"

            val contentValues = ContentValues().apply {
                put(MediaStore.MediaColumns.DISPLAY_NAME, filename)
                put(MediaStore.MediaColumns.MIME_TYPE, "image/png")

                put(
                    MediaStore.MediaColumns.RELATIVE_PATH,
                    Environment.DIRECTORY_PICTURES + "/UjianPintarGuru"
                )
            }

            // insert returns null when the provider cannot create the row. Throwing here sends
            // that case to the same failure toast.
            val uri = contentResolver.insert(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                contentValues
            ) ?: throw Exception("Tidak dapat membuat file gambar")

            val outputStream: OutputStream = contentResolver.openOutputStream(uri)
                ?: throw Exception("Tidak dapat membuka file")

            // use closes the stream even when compress fails or the throw below runs. PNG is
            // lossless, so the quality value 100 has no effect.
            outputStream.use {
                val success = bitmap.compress(
                    Bitmap.CompressFormat.PNG,
                    100,
                    it
                )

                if (!success) {
                    throw Exception("Gagal menyimpan gambar")
                }
            }

            Toast.makeText(
                this,
                "QR Code berhasil disimpan di Galeri",
                Toast.LENGTH_LONG
            ).show()

        } catch (e: Exception) {
            Toast.makeText(
                this,
                "Gagal menyimpan: ${e.message}",
                Toast.LENGTH_LONG
            ).show()
        }
    }

    /**
     * Inserts a new gallery image the same way saveQrCode does, so each share adds another file,
     * and then offers its URI through an ACTION_SEND chooser.
     */
    private fun shareQrCode() {
        val bitmap = qrBitmap ?: return

        try {
            val filename = "QR_Ujian_${System.currentTimeMillis()}.png"

            val contentValues = ContentValues().apply {
                put(MediaStore.MediaColumns.DISPLAY_NAME, filename)
                put(MediaStore.MediaColumns.MIME_TYPE, "image/png")

                put(
                    MediaStore.MediaColumns.RELATIVE_PATH,
                    Environment.DIRECTORY_PICTURES + "/UjianPintarGuru"
                )
            }

            val uri = contentResolver.insert(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                contentValues
            ) ?: throw Exception("Gagal membuat file")

            // The elvis branch runs only when openOutputStream returns null. Otherwise use yields
            // compress's Boolean result, which is never null.
            contentResolver.openOutputStream(uri)?.use { output ->
                bitmap.compress(
                    Bitmap.CompressFormat.PNG,
                    100,
                    output
                )
            } ?: throw Exception("Gagal menulis gambar")

            val shareIntent = Intent(Intent.ACTION_SEND).apply {
                type = "image/png"
                putExtra(Intent.EXTRA_STREAM, uri)

                // The caption reads the current field text, which may have been edited after the
                // code was generated.
                putExtra(
                    Intent.EXTRA_TEXT,
                    "QR Code Ujian: ${etMapel.text} - ${etKelas.text}"
                )

                // The read grant lets the receiving app open the content URI without needing its
                // own storage permission.
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }

            startActivity(
                Intent.createChooser(
                    shareIntent,
                    "Bagikan QR Ujian"
                )
            )

        } catch (e: Exception) {
            Toast.makeText(
                this,
                "Gagal membagikan QR: ${e.message}",
                Toast.LENGTH_LONG
            ).show()
        }
    }
}

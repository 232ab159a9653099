/*
 * Shows the saved exam QR history as a list of cards built in code, and lets the user open, share
 * or delete each entry. loadHistory reads the whole list from QRHistoryManager, clears the
 * container and adds one card per stored JSON object through addHistoryItem. It runs in onCreate
 * and again in every onResume, so entries saved or deleted elsewhere show up on return. Each
 * card's three buttons and its tap dialog lead to the same openQr, shareQr and deleteQr actions.
 * The banner helper is created in onCreate and is passed each resume, pause and destroy event.
 */
package com.obmeria.ujianpintarguru

import android.content.ContentValues
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.provider.MediaStore
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter
import com.obmeria.ujianpintarguru.ads.BannerAdHelper

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import org.json.JSONObject

class QRHistoryActivity : AppCompatActivity() {

    /**
     * Holds one card per history entry and is emptied and refilled on each loadHistory call.
     */
    private lateinit var layoutHistory: LinearLayout
    private lateinit var tvEmpty: TextView
    private lateinit var tvTotalHistory: TextView

    private lateinit var bannerAdHelper: BannerAdHelper

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_qr_history)

        layoutHistory = findViewById(R.id.layoutHistory)
        tvEmpty = findViewById(R.id.tvEmpty)
        tvTotalHistory = findViewById(R.id.tvTotalHistory)

        val bannerContainer = findViewById<FrameLayout>(R.id.bannerContainer)
        bannerAdHelper = BannerAdHelper(this, bannerContainer)
        bannerAdHelper.loadBanner()

        loadHistory()
    }

    override fun onResume() {
        super.onResume()
        // On first start this runs right after onCreate, so the list is built twice. After that,
        // this refresh picks up entries changed while the activity was in the background.
        if (::layoutHistory.isInitialized) {
            loadHistory()
        }
        if (::bannerAdHelper.isInitialized) {
            bannerAdHelper.onResume()
        }
    }

    /**
     * The helper is paused before super.onPause, and in onDestroy it is destroyed before
     * super.onDestroy.
     */
    override fun onPause() {
        if (::bannerAdHelper.isInitialized) {
            bannerAdHelper.onPause()
        }
        super.onPause()
    }

    override fun onDestroy() {
        if (::bannerAdHelper.isInitialized) {
            bannerAdHelper.onDestroy()
        }
        super.onDestroy()
    }

    /**
     * removeAllViews must come first, or each reload would append a second copy of every card.
     * Entries appear in stored order, which is newest first because save puts new items at index
     * 0. An empty array shows tvEmpty and the text "0 Ujian".
     */
    private fun loadHistory() {
        layoutHistory.removeAllViews()
        val history = QRHistoryManager.getAll(this)
        tvEmpty.visibility = if (history.length() == 0) View.VISIBLE else View.GONE
        tvTotalHistory.text = "${history.length()} Ujian"
        for (i in 0 until history.length()) {
            val item = history.getJSONObject(i)
            addHistoryItem(item)
        }
    }

    /**
     * Missing fields fall back to the opt defaults: empty strings for mapel and kelas, 0 for
     * durasi, and 0 for tanggal. A tanggal of 0 formats as the epoch start in the device time
     * zone.
     */
    private fun addHistoryItem(item: JSONObject) {
        val mapel = item.optString("mapel")
        val kelas = item.optString("kelas")
        val durasi = item.optInt("durasi")
        val tanggal = item.optLong("tanggal")
        // An Indonesian locale gives Indonesian month abbreviations, for example "05 Mei 2024 •
        // 14:30".
        val formatter = SimpleDateFormat(
            "dd MMM yyyy • HH:mm",
            Locale("id", "ID")
        )
        val tanggalText = formatter.format(Date(tanggal))
        val card = LinearLayout(this)
        card.orientation = LinearLayout.VERTICAL
        card.setPadding(
            dp(16),
            dp(16),
            dp(16),
            dp(16)
        )

        card.background = getDrawable(
            R.drawable.bg_history_card
        )

        val header = LinearLayout(this)
        header.orientation = LinearLayout.HORIZONTAL
        header.gravity = Gravity.CENTER_VERTICAL

        val icon = TextView(this)
        icon.text = "QR"
        icon.textSize = 18f
        icon.setTextColor(Color.parseColor("#1565C0"))
        icon.gravity = Gravity.CENTER
        icon.background =
            getDrawable(R.drawable.bg_history_icon)
        // These paddings, and the others given as plain numbers, are raw pixels, while the card
        // padding and margins go through dp().
        icon.setPadding(14, 14, 14, 14)

        val layoutInfo = LinearLayout(this)
        layoutInfo.orientation = LinearLayout.VERTICAL
        layoutInfo.setPadding(14, 0, 0, 0)

        val tvMapel = TextView(this)
        tvMapel.text = mapel
        tvMapel.textSize = 17f

        tvMapel.setTextColor(Color.parseColor("#183153"))

        tvMapel.setTypeface(null, Typeface.BOLD)
        val tvInfoKelas = TextView(this)
        tvInfoKelas.text = "Kelas $kelas"
        tvInfoKelas.textSize = 13f
        tvInfoKelas.setTextColor(Color.parseColor("#758398"))
        tvInfoKelas.setPadding(
            0,
            4,
            0,
            0
        )

        layoutInfo.addView(tvMapel)
        layoutInfo.addView(tvInfoKelas)
        header.addView(icon)
        // A width of 0 with weight 1 makes the info column fill the space left over, which pushes
        // the duration badge to the right edge.
        header.addView(
            layoutInfo,
            LinearLayout.LayoutParams(
                0,
                LinearLayout.LayoutParams.WRAP_CONTENT,
                1f
            )
        )

        val badge = TextView(this)
        badge.text = "$durasi menit"
        badge.textSize = 12f
        badge.setTextColor(Color.parseColor("#0D9488"))
        badge.background =
            getDrawable(R.drawable.bg_history_badge)
        badge.setPadding(
            12,
            8,
            12,
            8
        )

        header.addView(badge)
        card.addView(header)

        val tvTanggal = TextView(this)
        tvTanggal.text = "🕒  $tanggalText"
        tvTanggal.textSize = 12f
        tvTanggal.setTextColor(Color.parseColor("#758398"))
        tvTanggal.setPadding(
            0,
            16,
            0,
            0
        )

        card.addView(tvTanggal)

        val divider = View(this)

        divider.setBackgroundColor(Color.parseColor("#E8EEF5"))

        val dividerParams =
            LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                1
            )

        dividerParams.setMargins(
            0,
            16,
            0,
            14
        )

        card.addView(divider, dividerParams)

        val actionLayout = LinearLayout(this)
        actionLayout.orientation = LinearLayout.HORIZONTAL
        actionLayout.gravity = Gravity.CENTER_VERTICAL

        val btnOpen = createActionButton(
            "Buka QR",
            "#1565C0"
        )

        val btnShare = createActionButton(
            "Bagikan",
            "#0D9488"
        )

        val btnDelete = createActionButton(
            "Hapus",
            "#D64545"
        )

        actionLayout.addView(
            btnOpen,
            actionParams()
        )

        actionLayout.addView(
            btnShare,
            actionParams()
        )

        actionLayout.addView(
            btnDelete,
            actionParams()
        )

        card.addView(actionLayout)

        // A tap on the card outside the buttons opens the options dialog. Taps on a button are
        // handled by that button's own listener.
        card.setOnClickListener {
            showOptions(item)
        }

        btnOpen.setOnClickListener {
            openQr(item)
        }

        btnShare.setOnClickListener {
            shareQr(item)
        }

        btnDelete.setOnClickListener {
            deleteQr(item)
        }

        // The horizontal and vertical margins go through dp(), so the gap between cards scales
        // with screen density.
        val cardParams =
            LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            )

        cardParams.setMargins(
            dp(16),
            dp(8),
            dp(16),
            dp(8)
        )

        layoutHistory.addView(
            card,
            cardParams
        )
    }


    /**
     * Scales by the display density and truncates toward zero. For example, at density 2.75,
     * dp(16) = 44 pixels, and at 1.5, dp(1) = 1.
     */
    private fun dp(value: Int): Int {
        return (value * resources.displayMetrics.density).toInt()
    }

    /**
     * Builds a pill-styled text label that acts as a button. The caller adds it to a row and
     * attaches the click listener.
     */
    private fun createActionButton(
        text: String,
        colorHex: String
    ): TextView {
        val button = TextView(this)
        button.text = text
        button.textSize = 12f
        button.gravity = Gravity.CENTER
        button.setTextColor(Color.parseColor(colorHex))

        button.setPadding(
            8,
            12,
            8,
            12
        )

        button.background =
            getDrawable(R.drawable.bg_history_badge)

        return button
    }


    /**
     * Width 0 with equal weight 1 gives the three action buttons equal widths, with 3-pixel gaps
     * on each side.
     */
    private fun actionParams():
            LinearLayout.LayoutParams {
        val params = LinearLayout.LayoutParams(
            0,
            LinearLayout.LayoutParams.WRAP_CONTENT,
            1f
        )
        params.setMargins(3, 0, 3, 0)
        return params
    }

    /**
     * The which index follows the order of options, so reordering that array means updating the
     * when branches to match.
     */
    private fun showOptions(item: JSONObject) {
        val options = arrayOf(
            "Buka QR Code",
            "Bagikan QR Code",
            "Hapus Riwayat"
        )
        AlertDialog.Builder(this)
            .setTitle(item.optString("mapel"))
            .setItems(options) { _, which ->
                when (which) {
                    0 -> openQr(item)
                    1 -> shareQr(item)
                    2 -> deleteQr(item)
                }
            }
            .show()
    }

    /**
     * Passes the stored link, mapel, kelas and durasi as extras, plus a from_history flag set to
     * true.
     */
    private fun openQr(item: JSONObject) {
        val intent = Intent(
            this,
            QRCodeActivity::class.java
        )
        intent.putExtra(
            "link",
            item.optString("link")
        )
        intent.putExtra(
            "mapel",
            item.optString("mapel")
        )
        intent.putExtra(
            "kelas",
            item.optString("kelas")
        )
        intent.putExtra(
            "durasi",
            item.optInt("durasi")
        )
        intent.putExtra(
            "from_history",
            true
        )
        startActivity(intent)
    }

    /**
     * Rebuilds the QR image from the stored fields instead of reading a saved image. The payload
     * holds type "ujian" with link, mapel, kelas and durasi, but not id or tanggal. Any exception
     * from encoding, inserting or writing ends in the catch block and shows a toast with its
     * message.
     */
    private fun shareQr(item: JSONObject) {
        try {
            val qrData = JSONObject().apply {
                put(
                    "type",
                    "ujian"
                )
                put(
                    "link",
                    item.optString("link")
                )
                put(
                    "mapel",
                    item.optString("mapel")
                )
                put(
                    "kelas",
                    item.optString("kelas")
                )
                put(
                    "durasi",
                    item.optInt("durasi")
                )
            }
            // Encodes at 600x600 with a quiet zone of 2 modules.
            val matrix =
                QRCodeWriter().encode(
                    qrData.toString(),
                    BarcodeFormat.QR_CODE,
                    600,
                    600,
                    mapOf(
                        EncodeHintType.MARGIN to 2
                    )
                )

            val bitmap = Bitmap.createBitmap(
                600,
                600,
                Bitmap.Config.ARGB_8888
            )
            // Copies the matrix one pixel at a time, which is 360,000 setPixel calls. The matrix
            // has the same 600x600 size, so every coordinate is in range.
            for (x in 0 until 600) {
                for (y in 0 until 600) {
                    bitmap.setPixel(
                        x,
                        y,
                        if (matrix[x, y]) {
                            Color.BLACK
                        } else {
                            Color.WHITE
                        }
                    )
                }
            }

            // The timestamp makes the name unique on each share, so each share adds a new image
            // under Pictures/UjianPintarGuru.
            val fileName =
                "QR_Ujian_${System.currentTimeMillis()}.png"

            val values = ContentValues().apply {
                put(
                    MediaStore.Images.Media.DISPLAY_NAME,
                    fileName
                )
                put(
                    MediaStore.Images.Media.MIME_TYPE,
                    "image/png"
                )
                put(
                    MediaStore.Images.Media.RELATIVE_PATH,
                    "Pictures/UjianPintarGuru"
                )
            }

            // A null insert result is turned into an exception so that the shared catch block
            // reports it.
            val uri =
                contentResolver.insert(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    values
                ) ?: throw Exception(
                    "Gagal membuat file QR"
                )

            // use closes the stream after compress. A null stream throws, but a false return from
            // compress does not.
            contentResolver.openOutputStream(uri)?.use {
                bitmap.compress(
                    Bitmap.CompressFormat.PNG,
                    100,
                    it
                )
            } ?: throw Exception(
                "Gagal menyimpan gambar"
            )

            val shareIntent = Intent(
                Intent.ACTION_SEND
            ).apply {
                type = "image/png"
                putExtra(
                    Intent.EXTRA_STREAM,
                    uri
                )
                putExtra(
                    Intent.EXTRA_TEXT,
                    "QR Ujian ${item.optString("mapel")} - ${item.optString("kelas")}"
                )
                // Lets the app the user picks in the chooser read the MediaStore URI.
                addFlags(
                    Intent.FLAG_GRANT_READ_URI_PERMISSION
                )
            }

            startActivity(
                Intent.createChooser(
                    shareIntent,
                    "Bagikan QR Code Ujian"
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

    /**
     * Asks for confirmation first. Only the positive button deletes the entry, matching it by its
     * stored id.
     */
    private fun deleteQr(item: JSONObject) {
        AlertDialog.Builder(this)
            .setTitle("Hapus Riwayat")
            .setMessage("Yakin ingin menghapus riwayat QR ini?")
            .setPositiveButton("Hapus") { _, _ ->
                QRHistoryManager.delete(
                    this,
                    item.optString("id")
                )
                // Reloads so that the card disappears and the total count drops at once.
                loadHistory()
                Toast.makeText(
                    this,
                    "Riwayat berhasil dihapus",
                    Toast.LENGTH_SHORT
                ).show()
            }
            .setNegativeButton("Batal", null)
            .show()
    }
}

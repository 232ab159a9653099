/*
 * Drives the QR screen through its form: fill the four fields, press generate, then read the shown
 * bitmap back with ZXing to check the JSON payload, along with the info text, the visible buttons
 * and one history entry. Invalid input must leave nothing made. Saving writes a PNG into
 * MediaStore, and sharing starts a chooser over a PNG stream. The top-level helpers decodeQr,
 * assertSharesPng and assertPng are also used by QRHistoryActivityTest.
 */
package com.obmeria.ujianpintarguru

import android.content.ContentUris
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.provider.MediaStore
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import com.google.zxing.BinaryBitmap
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Reads a QR bitmap back with ZXing's own reader. */
fun decodeQr(bitmap: Bitmap): String {
    // getPixels fills the array row by row with ARGB values; a stride equal to the width leaves no
    // gap between rows.
    val pixels = IntArray(bitmap.width * bitmap.height)
    bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
    val source = RGBLuminanceSource(bitmap.width, bitmap.height, pixels)
    // decode throws if it finds no QR code in the image, which fails the calling test.
    return QRCodeReader().decode(BinaryBitmap(HybridBinarizer(source))).text
}

/** Checks that the chooser shares a PNG of the stored stream, with the given text. */
fun assertSharesPng(chooser: Intent, text: String) {
    assertEquals(Intent.ACTION_CHOOSER, chooser.action)
    // The chooser wraps the actual send intent in its EXTRA_INTENT.
    val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
    assertEquals(Intent.ACTION_SEND, send.action)
    assertEquals("image/png", send.type)
    assertEquals(text, send.getStringExtra(Intent.EXTRA_TEXT))
    assertPng(send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!)
}

fun assertPng(uri: Uri) {
    RuntimeEnvironment.getApplication().contentResolver.openInputStream(uri)!!.use {
        // The stream must decode as an image 600 pixels wide; if it is not an image, decodeStream
        // returns null and reading the width throws.
        assertEquals(600, BitmapFactory.decodeStream(it).width)
    }
}

@RunWith(RobolectricTestRunner::class)
class QRCodeActivityTest {

    private val link = "https://docs.google.com/forms/d/abc"

    /**
     * With no argument, this opens the screen with a plain intent that carries no extras, as a
     * fresh form.
     */
    private fun open(intent: Intent = Intent(RuntimeEnvironment.getApplication(), QRCodeActivity::class.java)) =
        Robolectric.buildActivity(QRCodeActivity::class.java, intent).setup().get()

    /**
     * Fills the fields in the order link, mapel, kelas, durasi, then presses generate.
     */
    private fun QRCodeActivity.makeQr(link: String, mapel: String, kelas: String, durasi: String) {
        findViewById<EditText>(R.id.etLink).setText(link)
        findViewById<EditText>(R.id.etMapel).setText(mapel)
        findViewById<EditText>(R.id.etKelas).setText(kelas)
        findViewById<EditText>(R.id.etDurasi).setText(durasi)
        findViewById<View>(R.id.btnGenerateQr).performClick()
    }

    private fun QRCodeActivity.qrBitmap() =
        (findViewById<ImageView>(R.id.ivQrCode).drawable as BitmapDrawable).bitmap

    @Test
    fun makesQrAndAddsItToHistory() {
        val activity = open()
        activity.makeQr(link, "Matematika", "XII IPA 1", "90")

        // The QR encodes a JSON object with a type marker and the four form values.
        val payload = JSONObject(decodeQr(activity.qrBitmap()))
        assertEquals("ujian", payload.getString("type"))
        assertEquals(link, payload.getString("link"))
        assertEquals("Matematika", payload.getString("mapel"))
        assertEquals("XII IPA 1", payload.getString("kelas"))
        assertEquals(90, payload.getInt("durasi"))
        assertEquals(
            "Mata Pelajaran: Matematika\nKelas: XII IPA 1\nDurasi: 90 menit",
            activity.findViewById<TextView>(R.id.tvQrInfo).text.toString()
        )
        for (id in listOf(R.id.ivQrCode, R.id.tvQrInfo, R.id.btnSimpanQr, R.id.btnBagikanQr)) {
            assertEquals(View.VISIBLE, activity.findViewById<View>(id).visibility)
        }
        // Generating also stores the entry, so history holds exactly one item afterwards.
        val history = QRHistoryManager.getAll(activity)
        assertEquals(1, history.length())
        assertEquals("Matematika", history.getJSONObject(0).getString("mapel"))
    }

    @Test
    fun checksStopBeforeAnythingIsMade() {
        // A null second value means the form is rejected with the generic toast (an empty field,
        // or a durasi that is not a number). A field id means that field gets an error and no
        // toast shows. Durations 0 and 601 are rejected, and so are links with the ftp scheme or
        // with no scheme.
        val cases = listOf(
            listOf(link, "", "XII", "90") to null,
            listOf(link, "Fisika", "XII", "abc") to null,
            listOf(link, "Fisika", "XII", "0") to R.id.etDurasi,
            listOf(link, "Fisika", "XII", "601") to R.id.etDurasi,
            listOf("ftp://example.com/form", "Fisika", "XII", "60") to R.id.etLink,
            listOf("bukan link", "Fisika", "XII", "60") to R.id.etLink,
        )
        for ((fields, errorField) in cases) {
            // Without the reset, a toast from an earlier case would still count as the latest, and
            // the no-toast check would fail.
            ShadowToast.reset()
            val activity = open()
            activity.makeQr(fields[0], fields[1], fields[2], fields[3])

            if (errorField == null) {
                assertEquals("Lengkapi semua data ujian!", ShadowToast.getTextOfLatestToast())
            } else {
                assertNotNull(activity.findViewById<EditText>(errorField).error)
                assertNull(ShadowToast.getLatestToast())
            }
            // Every case must leave the QR image hidden and history empty; history is not cleared
            // between cases, so one stored entry would also fail every later case.
            assertEquals(View.GONE, activity.findViewById<View>(R.id.ivQrCode).visibility)
            assertEquals(0, QRHistoryManager.getAll(activity).length())
        }
    }

    @Test
    fun savesPngToGallery() {
        val activity = open()
        activity.makeQr(link, "Matematika", "XII IPA 1", "90")
        activity.findViewById<View>(R.id.btnSimpanQr).performClick()

        assertEquals("QR Code berhasil disimpan di Galeri", ShadowToast.getTextOfLatestToast())
        // Reads back the image rows: column 1 is RELATIVE_PATH, and column 0 is the row id used to
        // rebuild the item's URI.
        activity.contentResolver.query(
            MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
            arrayOf(MediaStore.MediaColumns._ID, MediaStore.MediaColumns.RELATIVE_PATH), null, null, null
        )!!.use { cursor ->
            assertEquals(1, cursor.count)
            cursor.moveToFirst()
            assertEquals("Pictures/UjianPintarGuru", cursor.getString(1))
            assertPng(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cursor.getLong(0)))
        }
    }

    @Test
    fun sharesPng() {
        val activity = open()
        activity.makeQr(link, "Matematika", "XII IPA 1", "90")
        activity.findViewById<View>(R.id.btnBagikanQr).performClick()

        // The share text joins mapel and kelas with a dash.
        assertSharesPng(shadowOf(activity).nextStartedActivity, "QR Code Ujian: Matematika - XII IPA 1")
    }
}

/*
 * Tests the history screen against entries written directly through QRHistoryManager. The list
 * shows cards newest first, with a count and an empty label, and it reloads on resume. Each card's
 * open, share and delete actions are checked both from its buttons and from the dialog that a tap
 * on the card opens. Buttons are found by their label text and dialogs are read from ShadowDialog,
 * with the main looper idled after a dialog button is pressed so its click is delivered.
 */
package com.obmeria.ujianpintarguru

import android.content.DialogInterface
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class QRHistoryActivityTest {

    private val app = RuntimeEnvironment.getApplication()

    /** Saves an entry; the pause keeps the ids, which are save times in milliseconds, apart. */
    private fun save(mapel: String, kelas: String = "XII", durasi: Int = 90) {
        // Each link ends in the mapel, so entries saved in one test differ by link as well as by
        // subject.
        QRHistoryManager.save(app, "https://docs.google.com/forms/d/$mapel", mapel, kelas, durasi)
        Thread.sleep(2)
    }

    private fun open() = Robolectric.buildActivity(QRHistoryActivity::class.java).setup()

    /**
     * Every child of layoutHistory is taken as a card; a child that is not a ViewGroup would make
     * the cast throw.
     */
    private fun QRHistoryActivity.cards() = findViewById<LinearLayout>(R.id.layoutHistory).let { list ->
        (0 until list.childCount).map { list.getChildAt(it) as ViewGroup }
    }

    /**
     * Collects every text in a card depth first, button labels included, since buttons are
     * TextViews.
     */
    private fun texts(view: View): List<String> = when (view) {
        is TextView -> listOf(view.text.toString())
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    private fun ViewGroup.click(text: String) =
        ArrayList<View>().also { findViewsWithText(it, text, View.FIND_VIEWS_WITH_TEXT) }[0].performClick()

    private fun latestDialog() = ShadowDialog.getLatestDialog() as AlertDialog

    /** Presses a button of the latest dialog; the dialog hands the click on through the looper. */
    private fun press(button: Int) {
        latestDialog().getButton(button).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun listsEntriesNewestFirstAndReloadsOnResume() {
        val controller = open()
        val activity = controller.get()
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.tvEmpty).visibility)
        assertEquals("0 Ujian", activity.findViewById<TextView>(R.id.tvTotalHistory).text.toString())

        save("Fisika", "XI", 60)
        save("Kimia", "XII", 45)
        // The entries were saved after the screen opened, so they can only appear if resuming
        // reloads the list.
        controller.pause().resume()

        val cards = activity.cards()
        assertEquals(2, cards.size)
        val first = texts(cards[0])
        // Kimia was saved last, so as the newest entry it must be the first card.
        assertTrue(first.containsAll(listOf("Kimia", "Kelas XII", "45 menit")))
        // One line of the card must begin with the clock character.
        assertTrue(first.any { it.startsWith("🕒") })
        assertTrue(texts(cards[1]).contains("Fisika"))
        assertEquals("2 Ujian", activity.findViewById<TextView>(R.id.tvTotalHistory).text.toString())
        assertEquals(View.GONE, activity.findViewById<View>(R.id.tvEmpty).visibility)
    }

    @Test
    fun openReopensQrWithoutSavingAgain() {
        save("Biologi", "X", 45)
        val activity = open().get()
        activity.cards()[0].click("Buka QR")

        val started = shadowOf(activity).nextStartedActivity
        assertEquals(QRCodeActivity::class.java.name, started.component!!.className)
        // The extra marks a reopen; the history count below stays at one, so a reopened QR is not
        // saved again.
        assertTrue(started.getBooleanExtra("from_history", false))
        val qr = Robolectric.buildActivity(QRCodeActivity::class.java, started).setup().get()
        assertEquals("Biologi", qr.findViewById<EditText>(R.id.etMapel).text.toString())
        assertEquals("X", qr.findViewById<EditText>(R.id.etKelas).text.toString())
        assertEquals("45", qr.findViewById<EditText>(R.id.etDurasi).text.toString())
        assertEquals(View.VISIBLE, qr.findViewById<ImageView>(R.id.ivQrCode).visibility)
        assertEquals(1, QRHistoryManager.getAll(app).length())
    }

    @Test
    fun shareWritesPngAndStartsChooser() {
        save("Kimia")
        val activity = open().get()
        activity.cards()[0].click("Bagikan")

        assertSharesPng(shadowOf(activity).nextStartedActivity, "QR Ujian Kimia - XII")
    }

    @Test
    fun deleteAsksFirstThenRemovesOnlyThatEntry() {
        save("Fisika")
        save("Kimia")
        val activity = open().get()

        // Cards are newest first, so index 0 is Kimia; cancelling must leave both entries stored.
        activity.cards()[0].click("Hapus")
        press(DialogInterface.BUTTON_NEGATIVE)
        assertEquals(2, QRHistoryManager.getAll(app).length())

        activity.cards()[0].click("Hapus")
        press(DialogInterface.BUTTON_POSITIVE)
        assertEquals("Riwayat berhasil dihapus", ShadowToast.getTextOfLatestToast())
        assertEquals(1, activity.cards().size)
        assertTrue(texts(activity.cards()[0]).contains("Fisika"))
        assertEquals("Fisika", QRHistoryManager.getAll(app).getJSONObject(0).getString("mapel"))
    }

    @Test
    fun tappingCardOffersTheThreeActions() {
        save("Kimia")
        val activity = open().get()

        // Tapping the card opens a list dialog titled with the mapel. Positions 0, 1 and 2 are
        // open, share and delete, as the checks after each call show.
        fun choose(position: Int) {
            activity.cards()[0].performClick()
            val options = latestDialog()
            assertEquals("Kimia", options.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text.toString())
            options.listView.performItemClick(null, position, position.toLong())
        }

        choose(0)
        assertEquals(QRCodeActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        choose(1)
        assertSharesPng(shadowOf(activity).nextStartedActivity, "QR Ujian Kimia - XII")
        choose(2)
        // Deleting from the list still asks for confirmation before the entry is removed.
        press(DialogInterface.BUTTON_POSITIVE)
        assertEquals(0, activity.cards().size)
    }
}

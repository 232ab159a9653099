/*
 * Checks app startup and the main menu. The first test starts the real application and the
 * manifest's launcher activity. The second clicks each menu tile, checks which activity it starts,
 * then builds that activity from the started intent.
 */
package com.obmeria.ujianpintarguru

import android.app.Activity
import android.view.View
import android.widget.FrameLayout
import com.google.android.gms.ads.MobileAds
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    /** Starts the app as Android does: the application class, then the manifest's launcher. */
    @Test
    fun startsThroughApplicationIntoMenu() {
        val app = RuntimeEnvironment.getApplication()
        assertTrue(app is MyApplication)
        // Set by MobileAds.initialize, so this shows the application ran it while it was being
        // created.
        assertTrue(MobileAds.isInitialized)

        // Resolves the launcher from the manifest rather than naming MainActivity, so the check
        // below fails if the manifest points elsewhere.
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val launcher = Class.forName(launch.component!!.className) as Class<Activity>
        val activity = Robolectric.buildActivity(launcher, launch).setup().get()

        assertTrue(activity is MainActivity)
        for (id in listOf(R.id.btnBuatQr, R.id.btnRiwayatQr, R.id.btnPengaturan)) {
            assertEquals(View.VISIBLE, activity.findViewById<View>(id).visibility)
        }
        assertNotNull(activity.findViewById<FrameLayout>(R.id.bannerContainer))
    }

    @Test
    fun tilesOpenTheirScreens() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val screens = mapOf(
            R.id.btnBuatQr to QRCodeActivity::class.java,
            R.id.btnRiwayatQr to QRHistoryActivity::class.java,
            R.id.btnPengaturan to SettingsActivity::class.java,
        )
        for ((tile, screen) in screens) {
            activity.findViewById<View>(tile).performClick()
            // nextStartedActivity removes the intent it returns, so each tile's check sees only
            // the intent its own click started.
            val started = shadowOf(activity).nextStartedActivity
            assertEquals(screen.name, started.component!!.className)
            // The screen it opens starts with its layout.
            Robolectric.buildActivity(screen, started).setup()
        }
    }
}

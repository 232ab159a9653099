/*
 * Opens each of three screens under Robolectric and checks that its banner container holds one
 * AdView with the test unit id, a loaded request and the container's width in dp. It then checks
 * that the ad's paused and destroyed flags follow the activity's pause, resume and destroy, and
 * that the container is left empty.
 */
package com.obmeria.ujianpintarguru

import android.app.Activity
import android.os.Looper
import android.widget.FrameLayout
import com.google.android.gms.ads.AdView
import com.obmeria.ujianpintarguru.ads.BannerAdHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BannerAdHelperTest {

    @Test
    fun eachScreenLoadsOneBannerThatFollowsItsLifecycle() {
        val screens = listOf<Class<out Activity>>(MainActivity::class.java, QRCodeActivity::class.java, QRHistoryActivity::class.java)
        for (screen in screens) {
            val controller = Robolectric.buildActivity(screen).setup()
            // Runs the work queued on the main looper, so anything posted during setup is done
            // before the container is checked.
            shadowOf(Looper.getMainLooper()).idle()
            val container = controller.get().findViewById<FrameLayout>(R.id.bannerContainer)
            assertTrue(container.width > 0)

            assertEquals(1, container.childCount)
            val ad = container.getChildAt(0) as AdView
            assertEquals(BannerAdHelper.TEST_BANNER_ID, ad.adUnitId)
            val density = controller.get().resources.displayMetrics.density
            // The banner width is the container's pixels divided by density and truncated: 1080 px
            // at density 3.0 gives 360.
            assertEquals((container.width / density).toInt(), ad.size!!.width)
            assertNotNull(ad.request)

            controller.pause()
            assertTrue(ad.isPaused)
            controller.resume()
            assertFalse(ad.isPaused)
            controller.pause().stop().destroy()
            assertTrue(ad.isDestroyed)
            assertEquals(0, container.childCount)
        }
    }
}

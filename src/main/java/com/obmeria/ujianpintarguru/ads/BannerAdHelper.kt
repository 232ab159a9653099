/*
 * Builds one adaptive banner sized to its container's width and forwards the host's lifecycle
 * calls to it. loadBanner defers the work with post so the container has been measured, and adView
 * guards against creating a second banner. onDestroy releases the view and clears the field, so a
 * later loadBanner call can build a fresh banner.
 */
package com.obmeria.ujianpintarguru.ads

import android.app.Activity
import android.widget.FrameLayout
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView

/**
 * Helper untuk memuat iklan banner responsif (anchored adaptive banner).
 * Memanfaatkan lebar container agar iklan menyesuaikan ukuran layar perangkat.
 */
class BannerAdHelper(
    private val activity: Activity,
    private val container: FrameLayout,
) {

    /**
     * Null until a banner is built, and again after onDestroy; the lifecycle methods do nothing
     * while it is null.
     */
    private var adView: AdView? = null

    fun loadBanner() {
        if (adView != null) return

        container.post {
            // Checked again inside the block because two loadBanner calls made before layout each
            // queue their own block.
            if (adView != null) return@post
            val density = activity.resources.displayMetrics.density
            // Converts pixels to dp for the size API; for example 1080 px at density 3.0 gives 360
            // dp.
            val adWidth = (container.width / density).toInt()
            // A zero width (not laid out or hidden) abandons the attempt with no retry, so
            // loadBanner has to be called again.
            if (adWidth <= 0) return@post

            val adSize = AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(activity, adWidth)
            val view = AdView(activity).apply {
                adUnitId = TEST_BANNER_ID
                setAdSize(adSize)
            }
            adView = view
            container.removeAllViews()
            container.addView(view, FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT))
            view.loadAd(AdRequest.Builder().build())
        }
    }

    fun onResume() { adView?.resume() }
    fun onPause()  { adView?.pause() }
    fun onDestroy() {
        adView?.destroy()
        adView = null
        container.removeAllViews()
    }

    companion object {
        const val TEST_BANNER_ID = "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX"
    }
}

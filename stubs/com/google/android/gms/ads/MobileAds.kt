// Stand-in for the Google Mobile Ads SDK, which no registry serves here: only the members the
// app calls. It reaches no ad network and shows no ad; it keeps what it was given so that the
// app's use of it can be seen.
package com.google.android.gms.ads

import android.content.Context
import android.view.View

object MobileAds {
    var isInitialized = false
        private set

    fun initialize(context: Context, listener: OnInitializationCompleteListener) {
        isInitialized = true
        // This stub runs the listener at once, unlike the real SDK, which reports completion
        // asynchronously.
        listener.onInitializationComplete()
    }
}

fun interface OnInitializationCompleteListener {
    fun onInitializationComplete()
}

class AdRequest private constructor() {
    class Builder {
        fun build() = AdRequest()
    }
}

/** Sizes in dp. */
class AdSize(val width: Int, val height: Int) {
    companion object {
        /** The given width, with the height of a 320x50 banner scaled to it, kept within 50..90. */
        fun getCurrentOrientationAnchoredAdaptiveBannerAdSize(context: Context, width: Int) =
            AdSize(width, (width * 50 / 320).coerceIn(50, 90))
    }
}

/** An empty view that holds the banner's settings and state. */
class AdView(context: Context) : View(context) {
    var adUnitId: String? = null
    var size: AdSize? = null
        private set
    var request: AdRequest? = null
        private set
    var isPaused = false
        private set
    var isDestroyed = false
        private set

    fun setAdSize(adSize: AdSize) { size = adSize }
    /**
     * This stub only stores the request, while the real AdView fetches and shows an ad.
     */
    fun loadAd(adRequest: AdRequest) { request = adRequest }
    fun resume() { isPaused = false }
    fun pause() { isPaused = true }
    fun destroy() { isDestroyed = true }
}

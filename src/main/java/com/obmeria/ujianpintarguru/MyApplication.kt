/*
 * Initializes the Mobile Ads SDK with this Application context and discards the completion
 * callback.
 */
package com.obmeria.ujianpintarguru

import android.app.Application
import com.google.android.gms.ads.MobileAds

class MyApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        MobileAds.initialize(this) {}
    }
}

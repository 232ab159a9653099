/*
 * Home screen with three buttons, each starting its own activity: QR creation, QR history and
 * settings. It also builds a banner ad helper for the bannerContainer view and forwards the
 * activity's resume, pause and destroy callbacks to it.
 */
package com.obmeria.ujianpintarguru

import android.content.Intent
import android.os.Bundle
import android.widget.FrameLayout
import android.widget.LinearLayout
import androidx.appcompat.app.AppCompatActivity
import com.obmeria.ujianpintarguru.ads.BannerAdHelper

class MainActivity : AppCompatActivity() {

    /**
     * Nullable so the lifecycle overrides can use safe calls; it is assigned in onCreate, which
     * runs before onResume.
     */
    private var bannerAdHelper: BannerAdHelper? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        val btnBuatQr = findViewById<LinearLayout>(R.id.btnBuatQr)
        val btnRiwayatQr = findViewById<LinearLayout>(R.id.btnRiwayatQr)
        val btnPengaturan = findViewById<LinearLayout>(R.id.btnPengaturan)

        btnBuatQr.setOnClickListener {
            startActivity(Intent(this, QRCodeActivity::class.java))
        }

        btnRiwayatQr.setOnClickListener {
            startActivity(Intent(this, QRHistoryActivity::class.java))
        }

        btnPengaturan.setOnClickListener {
            startActivity(Intent(this, SettingsActivity::class.java))
        }

        val bannerContainer = findViewById<FrameLayout>(R.id.bannerContainer)

        bannerAdHelper = BannerAdHelper(
            activity = this,
            container = bannerContainer
        )

        bannerAdHelper?.loadBanner()
    }

    override fun onResume() {
        super.onResume()
        bannerAdHelper?.onResume()
    }

    override fun onPause() {
        // The helper is called before super in onPause and onDestroy, but after super in onResume,
        // so it always acts while the activity is still active.
        bannerAdHelper?.onPause()
        super.onPause()
    }

    override fun onDestroy() {
        bannerAdHelper?.onDestroy()
        super.onDestroy()
    }
}

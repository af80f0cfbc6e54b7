/*
 * Walks through AdManager the way a screen would. Inside one ReportServer session it points
 * AdManager at the server and pins the certificate, then adds a banner, loads and shows an
 * interstitial, and sets a font. It then shows and dismisses the progress dialog, checks the
 * network and sends a report, printing each outcome.
 */
package com.quatavia.asmward.helper

import android.app.Activity
import android.widget.LinearLayout
import android.widget.TextView

import com.quatavia.asmward.server.ReportServer

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

// An app screen's use of AdManager: run with `mvn -B test -Dtest=AdManagerExample`. It prints, and asserts nothing.
@RunWith(RobolectricTestRunner::class)
class AdManagerExample {
    @Test
    fun run() = ReportServer().use { server ->
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val layout = LinearLayout(activity)
        activity.setContentView(layout)
        AdManager.baseUrl = "https://localhost:${server.port}/"
        // Pinning has to come before the report below, because a report sent unpinned never
        // reaches the server.
        println("certificate pinned: " + (AdManager.createSslSocketFactory(activity) != null))
        AdManager.adUnitId = "example-banner"
        AdManager.addBannerAd(activity, layout, "banner")
        println("banner added: " + (layout.childCount == 1))
        AdManager.loadInterstitial(activity, "example-interstitial")
        println("interstitial loaded: " + AdManager.interstitialAd.isLoaded())
        AdManager.showInterstitialAd()
        // Showing clears the loaded flag, so true here means the ad was shown.
        println("interstitial shown: " + !AdManager.interstitialAd.isLoaded())
        val title = TextView(activity)
        AdManager.setTextViewFont(title, activity)
        println("font set: " + shadowOf(title.typeface).fontDescription.familyName)
        AdManager.showProgressDialog(activity)
        println("progress dialog showing: " + ShadowDialog.getLatestDialog().isShowing)
        AdManager.dismissProgressDialog()
        // getLatestDialog still returns the same dialog, now closed.
        println("progress dialog showing after dismiss: " + ShadowDialog.getLatestDialog().isShowing)
        println("network connected: " + AdManager.isNetworkConnected(activity))
        AdManager.sendStringReport(activity, "hello", "example-user", "example-key")
        // Waits up to about five seconds (500 rounds of 10 ms) for the server to record the
        // report, stopping early once it has.
        for (i in 1..500) if (server.received.isEmpty()) Thread.sleep(10)
        println("report received: " + server.received)
    }
}

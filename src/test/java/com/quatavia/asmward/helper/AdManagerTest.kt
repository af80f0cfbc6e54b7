/*
 * Drives AdManager under Robolectric against a local HTTPS ReportServer and asserts on views,
 * dialogs, shadows and what the server recorded. AdManager is an object, so settings such as
 * adUnitId, baseUrl and adsDisabled outlive a test, and the Volley queue is shared as well. Tests
 * therefore set what they rely on and ignore requests left over from earlier tests. After each
 * test the server stops and the process-wide HTTPS defaults are put back.
 */
package com.quatavia.asmward.helper

import android.app.Activity
import android.app.ProgressDialog
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.Looper
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView

import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.quatavia.asmward.requests.RequestQueueProvider
import com.quatavia.asmward.server.ReportServer

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLSocket

@RunWith(RobolectricTestRunner::class)
class AdManagerTest {
    /**
     * JUnit builds a new instance for each test, so every test gets its own activity and a server
     * on a freshly chosen free port.
     */
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val server = ReportServer()
    /**
     * Captured before a test can change them, so restore can put these process-wide defaults back
     * after each test.
     */
    private val defaultFactory = HttpsURLConnection.getDefaultSSLSocketFactory()
    private val defaultVerifier = HttpsURLConnection.getDefaultHostnameVerifier()

    @After
    fun restore() {
        server.close()
        HttpsURLConnection.setDefaultSSLSocketFactory(defaultFactory)
        HttpsURLConnection.setDefaultHostnameVerifier(defaultVerifier)
    }

    private fun disconnect() {
        val connectivity = activity.getSystemService(ConnectivityManager::class.java)
        // Marking the active network disconnected makes isNetworkConnected return false, and
        // addBannerAd then adds nothing.
        shadowOf(connectivity!!.activeNetworkInfo).setConnectionStatus(NetworkInfo.State.DISCONNECTED)
    }

    /**
     * Polls done for up to ten seconds and idles the main looper each round so that queued
     * callbacks run. On timeout it returns quietly, and the assertion after it reports the
     * failure.
     */
    private fun await(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!done() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    @Test
    fun bannerIsAddedOnlyOnlineWithABannerId() {
        val layout = LinearLayout(activity)
        AdManager.adUnitId = "unit"
        AdManager.addBannerAd(activity, layout, null)
        assertEquals(0, layout.childCount)
        AdManager.addBannerAd(activity, layout, "banner")
        assertEquals(1, layout.childCount)
        val adView = layout.getChildAt(0) as AdView
        assertEquals("unit", adView.adUnitId)
        assertSame(AdSize.BANNER, adView.adSize)
        // toSet drops repeats, so this expects nine distinct test-device ids on the request.
        assertEquals(9, adView.request!!.testDevices.toSet().size)
        disconnect()
        AdManager.addBannerAd(activity, layout, "banner")
        assertEquals(1, layout.childCount)
    }

    @Test
    fun interstitialIsShownUnlessAdsAreDisabled() {
        AdManager.loadInterstitial(activity, "interstitial")
        assertTrue(AdManager.interstitialAd.isLoaded())
        // adsDisabled lives on the shared object, which is why it is set back to false before the
        // test ends.
        AdManager.adsDisabled = true
        AdManager.showInterstitialAd()
        assertTrue(AdManager.interstitialAd.isLoaded())
        AdManager.adsDisabled = false
        AdManager.showInterstitialAd()
        assertFalse(AdManager.interstitialAd.isLoaded())
    }

    @Test
    fun fontComesFromTheAsset() {
        val button = Button(activity)
        val editText = EditText(activity)
        val textView = TextView(activity)
        AdManager.setButtonFont(button, activity)
        AdManager.setEditTextFont(editText, activity)
        AdManager.setTextViewFont(textView, activity)
        for (typeface in listOf(button.typeface, editText.typeface, textView.typeface)) {
            assertEquals("GeoSlab703 Md BT Medium.ttf", shadowOf(typeface).fontDescription.familyName)
        }
    }

    @Test
    fun networkIsConnectedOnlyWhileANetworkIs() {
        assertTrue(AdManager.isNetworkConnected(activity))
        disconnect()
        assertFalse(AdManager.isNetworkConnected(activity))
    }

    @Test
    fun progressDialogShowsOnceAndGoes() {
        AdManager.showProgressDialog(activity)
        AdManager.showProgressDialog(activity)
        // Two calls in a row still leave only one shown dialog.
        assertEquals(1, ShadowDialog.getShownDialogs().size)
        val dialog = ShadowDialog.getLatestDialog() as ProgressDialog
        assertEquals("Loading. Please wait...", shadowOf(dialog).message)
        AdManager.dismissProgressDialog()
        assertFalse(dialog.isShowing)
    }

    @Test
    fun reportsReachTheServerAsBuilt() {
        AdManager.baseUrl = "https://localhost:${server.port}/"
        AdManager.createSslSocketFactory(activity)
        val error = Exception("boom")
        AdManager.sendErrorReport(activity, error, "sign")
        AdManager.sendKeyedErrorReport(activity, error, "sign", "key")
        AdManager.sendStringReport(activity, "text", "sign", "key")
        await { server.received.size == 3 }
        // Each expected field is the activity's toString, the sign and, for keyed reports, the
        // key, joined by dashes and ending with the error message or text. They are compared as
        // sets because the three may arrive in any order.
        assertEquals(
            setOf("$activity----sign----boom", "$activity----sign--------keyboom", "$activity----sign--------keytext"),
            server.received.toSet()
        )
    }

    @Test
    fun reportsArriveOnlyOnceTheCertificateIsPinned() {
        AdManager.baseUrl = "https://localhost:${server.port}/"
        var finished = 0 // the queue is shared: count only this test's requests, not a late one of a test before
        RequestQueueProvider.getQueue(activity).addRequestFinishedListener<String> {
            if (it.url.startsWith(AdManager.baseUrl!!)) finished++
        }
        AdManager.sendStringReport(activity, "before", "sign", "key")
        // Waits until the unpinned report has finished, so its absence from received below is a
        // settled outcome and not a request still in flight.
        await { finished == 1 }
        AdManager.createSslSocketFactory(activity)
        AdManager.sendStringReport(activity, "after", "sign", "key")
        await { server.received.isNotEmpty() }
        assertEquals(listOf("$activity----sign--------keyafter"), server.received)
    }

    @Test
    fun httpClientTrustsTheServerAndVerifierWantsEdfvAndTheStandardCheck() {
        // A completed handshake shows that this factory accepts the certificate the server
        // presents.
        val factory = AdManager.createHttpClient(activity)!!.sslSocketFactory()
        (factory.createSocket("localhost", server.port) as SSLSocket).use { socket ->
            socket.startHandshake()
            // the certificate names localhost, so the standard check refuses it for edfv.example
            assertFalse(AdManager.LenientHostnameVerifier().verify("edfv.example", socket.session))
            HttpsURLConnection.setDefaultHostnameVerifier { _, _ -> true }
            assertTrue(AdManager.LenientHostnameVerifier().verify("edfv.example", socket.session))
            // localhost fails even though the default check accepts every host, so the verifier
            // also requires the name edfv.example.
            assertFalse(AdManager.LenientHostnameVerifier().verify("localhost", socket.session))
        }
    }
}

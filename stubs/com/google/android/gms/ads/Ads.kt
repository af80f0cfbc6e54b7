// Stand-in for Google Mobile Ads, an ad service that no registry here serves: only the members that AdManager calls.
// It goes to no network: a banner is a plain grey box of its size, and an interstitial with a unit id loads at once.
package com.google.android.gms.ads

import android.content.Context
import android.graphics.Color
import android.view.View

class AdSize private constructor(val width: Int, val height: Int) {
    companion object {
        val BANNER = AdSize(320, 50)
    }
}

class AdRequest private constructor(val testDevices: List<String>) {
    class Builder {
        private val testDevices = mutableListOf<String>()

        fun addTestDevice(testDeviceId: String) = apply { testDevices += testDeviceId }

        fun build() = AdRequest(testDevices.toList())
    }
}

open class AdListener {
    open fun onAdClosed() {}
}

class AdView(context: Context) : View(context) {
    var adSize: AdSize? = null
    var adUnitId: String? = null
    var request: AdRequest? = null
        private set

    init {
        setBackgroundColor(Color.GRAY)
    }

    fun loadAd(request: AdRequest) {
        this.request = request
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val density = resources.displayMetrics.density
        setMeasuredDimension(((adSize?.width ?: 0) * density).toInt(), ((adSize?.height ?: 0) * density).toInt())
    }
}

class InterstitialAd(context: Context) {
    private var adUnitId: String? = null
    private var listener: AdListener? = null
    private var loaded = false

    fun setAdUnitId(id: String) {
        adUnitId = id
    }

    fun setAdListener(listener: AdListener) {
        this.listener = listener
    }

    fun loadAd(request: AdRequest) {
        // Loaded at once with no listener call; the real class loads asynchronously and reports
        // through onAdLoaded.
        loaded = adUnitId != null
    }

    fun isLoaded() = loaded

    // Shows the ad; having no screen of its own, it closes at once.
    fun show() {
        loaded = false
        listener?.onAdClosed()
    }
}

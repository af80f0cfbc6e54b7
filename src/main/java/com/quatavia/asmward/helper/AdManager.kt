/*
 * Singleton helper that loads banner and interstitial ads into given views, posts error and text
 * reports through a shared Volley queue to an endpoint built from baseUrl, sets a font from assets
 * on widgets, shows one blocking progress dialog, and builds TLS setups that trust only a
 * certificate bundled as a raw resource. All state lives in the object's fields, so baseUrl must
 * be set before any report is sent. loadInterstitial must run before showInterstitialAd touches
 * the lateinit interstitialAd. Once an interstitial exists, its listener calls showInterstitialAd
 * each time the ad closes, gated by adsDisabled.
 */
package com.quatavia.asmward.helper

import android.app.ProgressDialog
import android.content.Context
import android.graphics.Typeface
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.util.Log
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView

import app.quatavia.asmward.R

import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.VolleyError
import com.android.volley.toolbox.StringRequest
import com.quatavia.asmward.requests.RequestQueueProvider
import com.quatavia.asmward.text.StringUtils
import okhttp3.OkHttpClient
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.InterstitialAd

import java.io.FileNotFoundException
import java.io.IOException
import java.io.InputStream
import java.security.KeyManagementException
import java.security.KeyStore
import java.security.KeyStoreException
import java.security.NoSuchAlgorithmException
import java.security.cert.Certificate
import java.security.cert.CertificateException
import java.security.cert.CertificateFactory

import javax.net.ssl.HostnameVerifier
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocketFactory
import javax.net.ssl.SSLSession
import javax.net.ssl.TrustManagerFactory

object AdManager {
    /**
     * Set only by loadInterstitial; reading it before that throws
     * UninitializedPropertyAccessException, and showInterstitialAd would do so.
     */
    lateinit var interstitialAd: InterstitialAd
    /**
     * Replaced by a new view on each addBannerAd call that passes its checks; earlier views stay
     * in whatever layout they were added to.
     */
    lateinit var adView: AdView
    /**
     * Prefix for every report URL, concatenated as is, so it must end with its own separator; a
     * null here becomes the text null at the start of the URL.
     */
    var baseUrl: String? = null

    /**
     * Unit id given to each banner view in addBannerAd.
     */
    var adUnitId: String? = null
    var sessionId: String? = null

    /**
     * Read by showInterstitialAd; marked Volatile so a write from one thread is seen by the thread
     * that later shows ads.
     */
    @Volatile
    var adsDisabled: Boolean = false
    /**
     * Holds at most one dialog: showProgressDialog does nothing while this is non-null, and only
     * dismissProgressDialog clears it.
     */
    private var progressDialog: ProgressDialog? = null

    var deviceId: String? = null

    var apiKey = "null"

    var apiSecret = "null"


    /**
     * Builds and attaches a banner only when bannerId is non-null and some network reports
     * CONNECTED; otherwise the layout is left unchanged. The view is added to the layout whether
     * or not loadAd ran.
     */
    fun addBannerAd(context: Context, layout: LinearLayout, bannerId: String?) {
        if (bannerId != null && isNetworkConnected(context)) {
            adView = AdView(context)
            adView.adSize = AdSize.BANNER
            adView.adUnitId = adUnitId
            // The listed ids mark devices that receive test ads instead of live ones;
            // loadInterstitial lists the same set.
            val adRequest = AdRequest.Builder().addTestDevice("11602A342215D07245E5CB1A3748C0A2")
                .addTestDevice("1CF41D0D404EE3506FF95C699944E1A4")
                .addTestDevice("59CBD9FEA634C0837055767C1A3B6309")
                .addTestDevice("28A909ADF5BC8295F27F09E9ED4D4988")
                .addTestDevice("A65057BAA8C5A6995D7EF59E21814CA1")
                .addTestDevice("7C554AC02EE681A506106E9EACF1DBFE")
                .addTestDevice("20CAE8CA72E659BFD403D66177716A8D")
                .addTestDevice("71C8F52425CEBC2E2E04B8551D2E0153")
                .addTestDevice("D13FA18617D5E0186A681F03E7DE20FD")
                .build()
            // Loading is skipped only when both the size and the unit id read back as null.
            if (adView.adSize != null || adView.adUnitId != null) {
                adView.loadAd(adRequest)
            }
            layout.addView(adView)
        }
    }

    /**
     * Queues a POST whose single form field carries the context text, signIn and the exception
     * message. The listeners ignore both success and failure, so the caller never learns the
     * outcome.
     */
    fun sendErrorReport(context: Context, exception: Exception, signIn: String) {
        val exceptionReportRequest: StringRequest = ExceptionReportRequest(
            context, signIn, exception,
            Request.Method.POST,
            baseUrl + "AcademyAwards/v1/vbghtyuriejfjhfj",
            ReportResponseListener,
            ReportErrorListener
        )

        // The queue sends the request asynchronously, so this method returns at once.
        RequestQueueProvider.getQueue(context).add(exceptionReportRequest)
    }

    /**
     * Like sendErrorReport, but the field also carries key after a longer separator, with the
     * exception message appended directly after key and no separator between them.
     */
    fun sendKeyedErrorReport(
        context: Context,
        exception: Exception,
        signIn: String,
        key: String
    ) {
        val exceptionReportRequest: StringRequest = KeyedExceptionReportRequest(
            context,
            signIn,
            key,
            exception,
            Request.Method.POST,
            baseUrl + "AcademyAwards/v1/vbghtyuriejfjhfj",
            KeyedReportResponseListener,
            KeyedReportErrorListener
        )

        RequestQueueProvider.getQueue(context).add(exceptionReportRequest)
    }

    /**
     * Creates a fresh interstitial, replacing any earlier one, and starts loading it; showing is
     * left to showInterstitialAd once isLoaded is true.
     */
    fun loadInterstitial(context: Context, interstitialId: String) {
        interstitialAd = InterstitialAd(context)
        interstitialAd.setAdUnitId(interstitialId)
        // Create ad request.
        val adRequest =
            AdRequest.Builder().addTestDevice("11602A342215D07245E5CB1A3748C0A2")
                .addTestDevice("1CF41D0D404EE3506FF95C699944E1A4")
                .addTestDevice("59CBD9FEA634C0837055767C1A3B6309")
                .addTestDevice("D13FA18617D5E0186A681F03E7DE20FD")
                .addTestDevice("28A909ADF5BC8295F27F09E9ED4D4988")
                .addTestDevice("A65057BAA8C5A6995D7EF59E21814CA1")
                .addTestDevice("7C554AC02EE681A506106E9EACF1DBFE")
                .addTestDevice("20CAE8CA72E659BFD403D66177716A8D")
                .addTestDevice("71C8F52425CEBC2E2E04B8551D2E0153")
                .build()

        // Begin loading your interstitial.
        interstitialAd.loadAd(adRequest)
        // With AdClosedListener attached, each close of this ad calls showInterstitialAd, which
        // shows again only if adsDisabled is false and isLoaded holds.
        interstitialAd.setAdListener(AdClosedListener())
    }

    /**
     * Posts free text instead of an exception, to the same endpoint and under the same field name
     * as the error reports, so the server receives all three kinds under exception.
     */
    fun sendStringReport(context: Context, text: String, signIn: String, key: String) {
        val stringReportRequest: StringRequest = StringReportRequest(
            context, signIn, key, text,
            Request.Method.POST,
            baseUrl + "AcademyAwards/v1/vbghtyuriejfjhfj",
            StringReportResponseListener,
            StringReportErrorListener
        )

        RequestQueueProvider.getQueue(context).add(stringReportRequest)
    }

    /**
     * Each call decodes the font file from assets anew; all three font setters use the same asset
     * name, so renaming the file means changing all three.
     */
    fun setButtonFont(button: Button, context: Context) {
        button.typeface =
            Typeface.createFromAsset(context.assets, "GeoSlab703 Md BT Medium.ttf")
    }

    fun setEditTextFont(editText: EditText, context: Context) {
        editText.typeface =
            Typeface.createFromAsset(context.assets, "GeoSlab703 Md BT Medium.ttf")
    }

    fun setTextViewFont(textView: TextView, context: Context) {
        textView.typeface =
            Typeface.createFromAsset(context.assets, "GeoSlab703 Md BT Medium.ttf")
    }

    /**
     * Walks every network the ConnectivityManager reports and returns true at the first one in the
     * CONNECTED state; an empty list, or none connected, gives false. With two networks where only
     * index 1 is connected, it logs 0, then 1 and connected!, then returns true.
     */
    fun isNetworkConnected(context: Context): Boolean {
        val connectivity = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val info = connectivity.allNetworkInfo
        for (i in info.indices) {
            Log.w("INTERNET:", i.toString())
            if (info[i].state == NetworkInfo.State.CONNECTED) {
                Log.w("INTERNET:", "connected!")
                return true
            }
        }
        return false
    }

    /**
     * Shows a non-cancelable indeterminate dialog; a second call before dismissProgressDialog is
     * ignored, even with another context, so calls must be paired.
     */
    fun showProgressDialog(context: Context) {
        if (progressDialog == null) {
            progressDialog = ProgressDialog(context)
            progressDialog!!.setMessage("Loading. Please wait...")
            progressDialog!!.isIndeterminate = true
            progressDialog!!.setCancelable(false)
            progressDialog!!.show()
        }
    }

    /**
     * Loads the bundled certificate, places it alone in an empty key store and builds trust
     * managers that accept only chains leading to it. Besides returning the factory, it installs
     * it and a LenientHostnameVerifier as process-wide defaults for HttpsURLConnection. Any caught
     * exception is printed and null returned; a failure after the verifier is installed leaves
     * that verifier in place.
     */
    fun createSslSocketFactory(context: Context): SSLSocketFactory? {
        try {
            val cf: CertificateFactory = CertificateFactory.getInstance("X.509")
            val caInput: InputStream = context.getResources().openRawResource(R.raw.academyawards)
            val ca: Certificate
            try {
                ca = cf.generateCertificate(caInput)
            } finally {
                // The finally closes the stream even when parsing throws.
                caInput.close()
            }

            // Create a KeyStore containing our trusted CAs
            val keyStoreType: String = KeyStore.getDefaultType()
            val keyStore: KeyStore = KeyStore.getInstance(keyStoreType)
            // Loading with null initialises an empty store, which setCertificateEntry requires
            // before it accepts an entry.
            keyStore.load(null, null)
            keyStore.setCertificateEntry("ca", ca)

            // Create a TrustManager that trusts the CAs in our KeyStore
            val tmfAlgorithm: String = TrustManagerFactory.getDefaultAlgorithm()
            val tmf: TrustManagerFactory = TrustManagerFactory.getInstance(tmfAlgorithm)
            tmf.init(keyStore)

            // Installed before the context is built; the new verifier captures the current default
            // at construction time.
            HttpsURLConnection.setDefaultHostnameVerifier(LenientHostnameVerifier())
            // Create an SSLContext that uses our TrustManager
            val sslContext: SSLContext = SSLContext.getInstance("SSL")
            sslContext.init(null, tmf.trustManagers, null)
            HttpsURLConnection.setDefaultSSLSocketFactory(sslContext.socketFactory)
            return sslContext.socketFactory
        } catch (e: CertificateException) {
            e.printStackTrace()
        } catch (e: NoSuchAlgorithmException) {
            e.printStackTrace()
        } catch (e: KeyStoreException) {
            e.printStackTrace()
        } catch (e: FileNotFoundException) {
            e.printStackTrace()
        } catch (e: IOException) {
            e.printStackTrace()
        } catch (e: KeyManagementException) {
            e.printStackTrace()
        }
        return null
    }

    /**
     * Builds the same single-certificate trust setup as createSslSocketFactory, but returns it
     * inside an OkHttpClient and changes no global defaults; any caught exception leaves client
     * null.
     */
    fun createHttpClient(context: Context): OkHttpClient? {
        var client: OkHttpClient? = null
        try {
            val cf: CertificateFactory = CertificateFactory.getInstance("X.509")
            val caInput: InputStream = context.getResources().openRawResource(R.raw.academyawards)
            val ca: Certificate = cf.generateCertificate(caInput)
            caInput.close()

// Create a KeyStore containing our trusted CAs
            val keyStoreType: String = KeyStore.getDefaultType()
            val keyStore: KeyStore = KeyStore.getInstance(keyStoreType)
            keyStore.load(null, null)
            keyStore.setCertificateEntry("ca", ca)

// Create a TrustManager that trusts the CAs in our KeyStore
            val tmfAlgorithm: String = TrustManagerFactory.getDefaultAlgorithm()
            val tmf: TrustManagerFactory = TrustManagerFactory.getInstance(tmfAlgorithm)
            tmf.init(keyStore)

// Create an SSLContext that uses our TrustManager
            val sslCon: SSLContext = SSLContext.getInstance("TLS")
            sslCon.init(null, tmf.trustManagers, null)
            client =
                OkHttpClient.Builder().sslSocketFactory(sslCon.socketFactory).build()
        } catch (e: KeyStoreException) {
            e.printStackTrace()
        } catch (e: CertificateException) {
            e.printStackTrace()
        } catch (e: NoSuchAlgorithmException) {
            e.printStackTrace()
        } catch (e: IOException) {
            e.printStackTrace()
        } catch (e: KeyManagementException) {
            e.printStackTrace()
        }
        return client
    }

    /**
     * Dismisses the dialog only when it is showing but always clears the field, so the next
     * showProgressDialog builds a new one.
     */
    fun dismissProgressDialog() {
        if (progressDialog != null) if (progressDialog!!.isShowing) {
            progressDialog!!.dismiss()
        }
        progressDialog = null
    }

    /**
     * Throws if loadInterstitial never ran, since interstitialAd is lateinit; otherwise shows only
     * when ads are enabled and loading has finished.
     */
    fun showInterstitialAd() {
        if (adsDisabled == false) {
            if (interstitialAd.isLoaded()) {
                interstitialAd.show()
            }
        }
    }

    /**
     * An interstitial calls onAdClosed when dismissed, which requests another show through the
     * same checks.
     */
    class AdClosedListener : AdListener() {
        override fun onAdClosed() {
            showInterstitialAd()
        }
    }

    /**
     * Volley's StringRequest calls getParams to build the form-encoded POST body.
     */
    internal class ExceptionReportRequest(
        private val context: Context,
        private val signIn: String,
        private val exception: Exception,
        method: Int,
        url: String,
        listener: Response.Listener<String>,
        errorListener: Response.ErrorListener
    ) : StringRequest(method, url, listener, errorListener) {


        /**
         * Builds the body anew on each call; a null exception message appears as the text null.
         */
        override fun getParams(): Map<String, String> {
            val params: MutableMap<String, String> = HashMap()
            // the POST parameters:
            params["exception"] = context.toString() + "----" + signIn + "----" + exception.message
            return params
        }
    }

    /**
     * Singleton listeners that discard the response, so a successful report has no effect on the
     * app.
     */
    internal object ReportResponseListener : Response.Listener<String> {
        override fun onResponse(response: String?) {}
    }

    /**
     * Errors are discarded as well, so a failed report is silent.
     */
    internal object ReportErrorListener : Response.ErrorListener {
        override fun onErrorResponse(error: VolleyError?) {}
    }

    internal class KeyedExceptionReportRequest(
        private val context: Context,
        private val signIn: String,
        private val key: String,
        private val exception: Exception,
        method: Int,
        url: String,
        listener: Response.Listener<String>,
        errorListener: Response.ErrorListener
    ) : StringRequest(method, url, listener, errorListener) {

        /**
         * Example: signIn u, key k and message m give the context text followed by
         * ----u--------km.
         */
        override fun getParams(): Map<String, String> {
            val params: MutableMap<String, String> = HashMap()
            // the POST parameters:
            params["exception"] =
                context.toString() + "----" + signIn + "--------" + key + exception.message
            return params
        }
    }

    internal object KeyedReportResponseListener : Response.Listener<String> {
        override fun onResponse(response: String?) {}
    }

    internal object KeyedReportErrorListener : Response.ErrorListener {
        override fun onErrorResponse(error: VolleyError?) {}
    }

    internal class StringReportRequest(
        private val context: Context,
        private val signIn: String,
        private val key: String,
        private val text: String,
        method: Int,
        url: String,
        listener: Response.Listener<String>,
        errorListener: Response.ErrorListener
    ) : StringRequest(method, url, listener, errorListener) {


        /**
         * Same layout as the keyed exception body, with text in place of the message; text u, key
         * k and signIn s give the context text, then ----s--------ku.
         */
        override fun getParams(): Map<String, String> {
            val params: MutableMap<String, String> = HashMap()
            // the POST parameters:
            params["exception"] = context.toString() + "----" + signIn + "--------" + key + text
            return params
        }
    }

    internal object StringReportResponseListener : Response.Listener<String> {
        override fun onResponse(response: String?) {}
    }

    internal object StringReportErrorListener : Response.ErrorListener {
        override fun onErrorResponse(error: VolleyError?) {}
    }

    /**
     * Delegates to the verifier that was default when it was built, but only for hostnames that
     * StringUtils.check accepts with its fixed second argument; every other hostname fails
     * verification.
     */
    internal class LenientHostnameVerifier : HostnameVerifier {
        /**
         * If the current default is already one of these, its stored verifier is taken instead, so
         * repeated installs never nest more than one level deep.
         */
        private val defaultVerifier: HostnameVerifier = HttpsURLConnection.getDefaultHostnameVerifier()
            .let { if (it is LenientHostnameVerifier) it.defaultVerifier else it }

        override fun verify(hostname: String, session: SSLSession): Boolean {
            // Logs the negotiated cipher suite at error level on every verification.
            Log.e("CipherUsed", session.cipherSuite)
            return if (StringUtils.check(hostname, "edfv")) defaultVerifier.verify(hostname, session) else false
        }
    }


}

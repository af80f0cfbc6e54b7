package com.quatavia.asmward.requests

import com.quatavia.asmward.network.Response
import com.quatavia.asmward.network.VolleyError

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

open class MapPostRequest(
    private val method: Int,
    private val url: String,
    private val listener: Response.ResponseListener<String>,
    private val errorListener: Response.ResponseErrorListener
) {
    open fun getParams(): Map<String, String> = emptyMap()

    // Sends the request on this thread and hands its outcome to deliver.
    internal fun send(deliver: (Runnable) -> Unit) {
        try {
            val body = getParams().entries.joinToString("&") {
                URLEncoder.encode(it.key, "UTF-8") + "=" + URLEncoder.encode(it.value, "UTF-8")
            }
            val connection = URL(url).openConnection() as HttpURLConnection
            connection.requestMethod = listOf("GET", "POST", "PUT", "DELETE")[method]
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8")
            connection.outputStream.use { it.write(body.toByteArray()) }
            // An error status (400 and over) throws here.
            val answer = connection.inputStream.bufferedReader().use { it.readText() }
            deliver(Runnable { listener.onResponse(answer) })
        } catch (e: IOException) {
            deliver(Runnable { errorListener.onErrorResponse(VolleyError(e)) })
        }
    }
}

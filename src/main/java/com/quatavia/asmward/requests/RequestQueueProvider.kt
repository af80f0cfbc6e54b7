package com.quatavia.asmward.requests

import android.content.Context

import com.android.volley.RequestQueue
import com.android.volley.toolbox.Volley

/**
 * Built on first call from applicationContext, so no passed Activity stays held.
 */
object RequestQueueProvider {
    private var queue: RequestQueue? = null

    // The app's one queue: it sends off the main thread and hands each outcome to the main thread.
    @Synchronized
    fun getQueue(context: Context): RequestQueue =
        queue ?: Volley.newRequestQueue(context.applicationContext).also { queue = it }
}

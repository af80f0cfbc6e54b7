package com.quatavia.asmward.requests

import android.content.Context
import android.os.Handler
import android.os.Looper

import java.util.concurrent.Executors

object RequestQueueProvider {
    private val queue = RequestQueue()

    fun getQueue(context: Context): RequestQueue = queue

    class RequestQueue {
        private val executor = Executors.newSingleThreadExecutor()

        // Sends the request off the main thread; its listener hears the outcome on the main thread.
        fun add(request: MapPostRequest) {
            executor.execute { request.send { Handler(Looper.getMainLooper()).post(it) } }
        }
    }
}

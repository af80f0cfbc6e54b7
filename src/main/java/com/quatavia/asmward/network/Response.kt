package com.quatavia.asmward.network

class Response {
    fun interface ResponseListener<T> {
        fun onResponse(response: T?)
    }

    fun interface ResponseErrorListener {
        fun onErrorResponse(error: VolleyError?)
    }
}

package com.quatavia.asmward.http

import javax.net.ssl.SSLSocketFactory

class SocketClient private constructor(val sslSocketFactory: SSLSocketFactory?) {
    class SocketClientBuilder {
        private var sslSocketFactory: SSLSocketFactory? = null

        fun sslSocketFactory(factory: SSLSocketFactory) = apply { sslSocketFactory = factory }

        fun build() = SocketClient(sslSocketFactory)
    }
}

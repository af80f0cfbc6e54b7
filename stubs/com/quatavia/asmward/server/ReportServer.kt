// Stand-in for the app's report server, which can't be had: HTTPS on 127.0.0.1 at a free port, with the key of
// res/raw/academyawards.crt from stubs/academyawards.p12. It keeps each `exception` field POSTed to the report path
// and answers 200 with those fields; any other path answers 404.
package com.quatavia.asmward.server

import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer

import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.KeyStore
import java.util.concurrent.CopyOnWriteArrayList
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

class ReportServer : AutoCloseable {
    val received = CopyOnWriteArrayList<String>()
    private val server = HttpsServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    val port get() = server.address.port

    init {
        val password = "academyawards".toCharArray()
        val keyStore = KeyStore.getInstance("PKCS12")
        File("stubs/academyawards.p12").inputStream().use { keyStore.load(it, password) }
        val keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
        keys.init(keyStore, password)
        val tls = SSLContext.getInstance("TLS")
        tls.init(keys.keyManagers, null, null)
        server.httpsConfigurator = HttpsConfigurator(tls)
        server.createContext("/") { exchange ->
            val body = exchange.requestBody.bufferedReader().readText() // read whole, so the connection can be kept
            if (exchange.requestMethod == "POST" && exchange.requestURI.path == "/AcademyAwards/v1/vbghtyuriejfjhfj") {
                val fields = body.split("&")
                    .map { it.split("=", limit = 2) }.filter { it[0] == "exception" }
                    .map { URLDecoder.decode(it.getOrElse(1) { "" }, "UTF-8") }
                received += fields
                val answer = fields.joinToString("\n").toByteArray()
                exchange.sendResponseHeaders(200, answer.size.toLong())
                exchange.responseBody.write(answer)
            } else {
                exchange.sendResponseHeaders(404, -1)
            }
            exchange.close()
        }
        server.start()
    }

    override fun close() = server.stop(0)
}

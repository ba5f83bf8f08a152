package com.norvitix.lib.proxy

import com.norvitix.lib.proxy.error.ResponseWriter
import io.ktor.client.HttpClient
import io.ktor.client.request.get
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpStatusCode

/**
 * The proxy's check of itself: a request with v set to [PING] that the server answers at once.
 */
class ProxyGate(private val client: HttpClient, private val host: String, private val port: Int) {

    /** True when the proxy answered the ping; code only travels with the request. */
    suspend fun request(code: Int): Boolean = try {
        val response = client.get("http://$host:$port/ping?code=$code&v=$PING")
        response.status == HttpStatusCode.OK && response.bodyAsText() == PING
    } catch (e: Exception) {
        false
    }

    fun isPing(v: String): Boolean = v == PING

    suspend fun respond(writer: ResponseWriter) {
        writer.write("HTTP/1.1 200 OK\r\nContent-Type: text/plain\r\nContent-Length: ${PING.length}\r\nConnection: close\r\n\r\n$PING")
    }

    companion object {
        private const val PING = "proxy-ping"
    }
}

/*
 * Bridges the proxy package's server to ProxyProvider. Each registered id gets a handler that
 * turns the incoming request into a FileStorage. The handler then passes the provider a source and
 * a sink built over the same client connection. The other methods forward URL lookup, liveness,
 * start and stop straight to the inner server.
 */
package com.norvitix.lib.cache.file

import com.norvitix.lib.cache.util.ProxyReader
import com.norvitix.lib.cache.util.ProxySink
import com.norvitix.lib.cache.util.ProxySource
import com.norvitix.lib.proxy.error.ClientConnection
import com.norvitix.lib.proxy.error.ResponseWriter
import io.ktor.client.HttpClient

/**
 * The local proxy server behind ProxyManager: 002's proxy server, whose requests for a source id go
 * to the ProxyProvider registered under it.
 */
class ProxyServer {

    private val server = com.norvitix.lib.proxy.ProxyServer()

    fun register(id: Int, provider: ProxyProvider) {
        // The isFinished lambda checks the connection on every call, so the provider sees the
        // client leave even while it is still writing.
        server.registerHandler(id) { conn, request, response ->
            val requestSpec = FileStorage(
                request.url, request.headers, request.start, request.end,
                request.method == "HEAD"
            ) { conn.isClosed() }
            // There is one sink per request: the provider writes to it directly, and
            // ConnectionSource.openStream hands back the same object whatever length is asked for.
            val sink = ConnectionSink(conn, response)
            provider.process(ConnectionSource(conn, sink), requestSpec, sink)
        }
    }

    suspend fun fetchSource(): Result<String> = server.getProxyUrl()

    suspend fun status(): Any? = server.checkAlive()

    suspend fun start(httpClient: HttpClient, host: String) = server.start(httpClient, host)

    suspend fun stop() = server.close()

    /**
     * isReady follows the connection rather than the writer, so it turns false once the client
     * closes.
     */
    private class ConnectionSink(private val conn: ClientConnection, private val response: ResponseWriter) : ProxySink {
        override fun isReady(): Boolean = !conn.isClosed()

        override suspend fun write(buffer: ByteArray, offset: Int, length: Int) = response.write(buffer, offset, length)

        override suspend fun writeString(data: String) = response.write(data)

        override suspend fun flush() = response.flush()
    }

    private class ConnectionSource(private val conn: ClientConnection, private val sink: ProxySink) : ProxySource {
        override fun getReader(): ProxyReader = object : ProxyReader {
            // The stream is opened when getReader builds the reader, so each getReader call opens
            // another stream on the connection.
            private val stream = conn.openStream()

            override suspend fun readSuspend(): String? = stream.readLine()

            override suspend fun close() = stream.close()
        }

        override fun isOpen(): Boolean = !conn.isClosed()

        override fun openStream(length: Long): ProxySink = sink

        override fun close() = conn.close()
    }
}

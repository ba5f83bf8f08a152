/*
 * Starts an embedded CIO server on a free loopback port when constructed, and serves fixed test
 * bytes so data source and preload tests can check what was asked for and what came back. Requests
 * to /file and /full record their headers in lastHeaders. /endless adds each chunk it sends to
 * endlessSent, so a test can wait until streaming is under way. close stops the server.
 */
package com.norvitix.lib

import io.ktor.http.ContentType
import io.ktor.http.Headers
import io.ktor.http.HttpStatusCode
import io.ktor.server.cio.CIO
import io.ktor.server.engine.embeddedServer
import io.ktor.server.response.header
import io.ktor.server.response.respond
import io.ktor.server.response.respondBytes
import io.ktor.server.response.respondBytesWriter
import io.ktor.server.routing.get
import io.ktor.server.routing.routing
import io.ktor.utils.io.writeFully
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.runBlocking

/**
 * Test upstream on 127.0.0.1, free port: /file serves [DATA] with Range support (416 past the end),
 * /full ignores Range, /endless streams until the client leaves, anything else is 404.
 */
class Upstream : AutoCloseable {

    /**
     * Written by the server's request handling and read by the test thread.
     */
    @Volatile
    var lastHeaders: Headers = Headers.Empty

    val endlessSent = AtomicLong()

    private val server = embeddedServer(CIO, host = "127.0.0.1", port = 0) {
        routing {
            get("/file") {
                lastHeaders = Headers.build { appendAll(call.request.headers) }
                val range = call.request.headers["Range"]
                if (range == null) {
                    call.respondBytes(DATA, ContentType.Audio.MPEG)
                    return@get
                }
                // An open range such as bytes=500- ends at the last byte, and bytes=10-29 gives 10
                // and 29; only a single range is handled.
                val (start, end) = range.removePrefix("bytes=").split('-').let {
                    it[0].toInt() to (it[1].toIntOrNull() ?: (DATA.size - 1))
                }
                if (start >= DATA.size) {
                    call.response.header("Content-Range", "bytes */${DATA.size}")
                    call.respond(HttpStatusCode.RequestedRangeNotSatisfiable)
                    return@get
                }
                call.response.header("Content-Range", "bytes $start-$end/${DATA.size}")
                // copyOfRange excludes its end, so end + 1 includes the last requested byte.
                call.respondBytes(DATA.copyOfRange(start, end + 1), ContentType.Audio.MPEG, HttpStatusCode.PartialContent)
            }
            get("/full") {
                lastHeaders = Headers.build { appendAll(call.request.headers) }
                call.respondBytes(DATA, ContentType.Audio.MPEG)
            }
            get("/endless") {
                call.respondBytesWriter(ContentType.Application.OctetStream) {
                    val chunk = ByteArray(8192)
                    while (true) {
                        writeFully(chunk)
                        flush()
                        endlessSent.addAndGet(chunk.size.toLong())
                    }
                }
            }
        }
    }.start(wait = false)

    /**
     * Port 0 lets the system pick a free port; the bound port is read from the connector after
     * start.
     */
    private val port = runBlocking { server.engine.resolvedConnectors().first().port }

    fun url(path: String) = "http://127.0.0.1:$port$path"

    override fun close() = server.stop(0, 1000)

    companion object {
        // 1000 bytes cycling through 0 to 250, so slices taken at different offsets differ.
        val DATA = ByteArray(1000) { (it % 251).toByte() }
    }
}

/*
 * Gives the cache tests a local upstream and a helper that drains a data source. A test builds an
 * Upstream, hands url() or brokenUrl to the code under test, then checks ranges to see which byte
 * ranges reached the network. It closes the upstream before later reads, so those reads can only
 * succeed from the cache.
 */
package com.norvitix.lib

import com.norvitix.lib.cache.source.base.DataSource
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.cio.CIO
import io.ktor.server.engine.embeddedServer
import io.ktor.server.response.header
import io.ktor.server.response.respond
import io.ktor.server.response.respondBytes
import io.ktor.server.routing.get
import io.ktor.server.routing.routing
import java.io.ByteArrayOutputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread
import kotlinx.coroutines.runBlocking

/**
 * Test upstream on 127.0.0.1, free port: /file serves [DATA] and /big [BIG] with Range support
 * (416 past the end), anything else is 404. The Range header of each request is recorded ("-" for
 * none). [brokenUrl] is a plain socket server whose one reply promises DATA and stops halfway.
 */
class Upstream : AutoCloseable {

    /**
     * The server appends from its own threads while the test reads, so the list must be safe to
     * share across threads.
     */
    val ranges = CopyOnWriteArrayList<String>()

    private suspend fun serve(call: ApplicationCall, data: ByteArray) {
        val range = call.request.headers["Range"]
        ranges += range ?: "-"
        if (range == null) {
            call.respondBytes(data, ContentType.Audio.MPEG)
            return
        }
        // Handles the "start-end" and "start-" forms. For example, "bytes=500-" on 1000 bytes
        // gives end = min(1000, 999) = 999, and "bytes=100-299" gives 100 to 299.
        val (start, end) = range.removePrefix("bytes=").split('-').let {
            it[0].toInt() to minOf(it[1].toIntOrNull() ?: data.size, data.size - 1)
        }
        // Only a start at or past the end is refused, and the reply carries the full size after
        // "*".
        if (start >= data.size) {
            call.response.header("Content-Range", "bytes */${data.size}")
            call.respond(HttpStatusCode.RequestedRangeNotSatisfiable)
            return
        }
        call.response.header("Content-Range", "bytes $start-$end/${data.size}")
        // The end is inclusive, hence end + 1 for copyOfRange: 100-299 sends 200 bytes.
        call.respondBytes(data.copyOfRange(start, end + 1), ContentType.Audio.MPEG, HttpStatusCode.PartialContent)
    }

    private val server = embeddedServer(CIO, host = "127.0.0.1", port = 0) {
        routing {
            get("/file") { serve(call, DATA) }
            get("/big") { serve(call, BIG) }
        }
    }.start(wait = false)

    /**
     * Port 0 lets the system choose, so the real port is read back from the started engine.
     */
    private val port = runBlocking { server.engine.resolvedConnectors().first().port }

    fun url(path: String) = "http://127.0.0.1:$port$path"

    /**
     * Accepts a single connection on a daemon thread, so it does not keep the test JVM alive. It
     * skips request lines up to the blank line, then closes the socket after 500 of the 1000
     * promised body bytes.
     */
    private val broken = ServerSocket(0, 1, InetAddress.getByName("127.0.0.1")).also { socket ->
        thread(isDaemon = true) {
            socket.accept().use {
                val request = it.getInputStream().bufferedReader()
                while (!request.readLine().isNullOrEmpty()) continue
                it.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Type: audio/mpeg\r\nContent-Length: 1000\r\n\r\n".toByteArray() + DATA.copyOf(500))
            }
        }
    }

    val brokenUrl = "http://127.0.0.1:${broken.localPort}/broken"

    override fun close() {
        server.stop(0, 1000)
        broken.close()
    }

    companion object {
        /**
         * Byte i is i mod 251 (mod 253 for BIG, which is 16 shl 20 = 16,777,216 bytes), so data
         * shifted by less than one period no longer matches.
         */
        val DATA = ByteArray(1000) { (it % 251).toByte() }
        val BIG = ByteArray(16 shl 20) { (it % 253).toByte() }
    }
}

/** Reads an opened source to its end in 300-byte reads. */
fun DataSource.readToEnd(): ByteArray {
    // A read of 0 bytes only loops again; only -1 ends it.
    val out = ByteArrayOutputStream()
    val buffer = ByteArray(300)
    while (true) {
        val read = read(buffer, 0, buffer.size)
        if (read == -1) return out.toByteArray()
        out.write(buffer, 0, read)
    }
}

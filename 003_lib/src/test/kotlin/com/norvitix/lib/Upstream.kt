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
import io.ktor.server.response.respondBytesWriter
import io.ktor.server.routing.get
import io.ktor.server.routing.routing
import io.ktor.utils.io.writeFully
import java.io.ByteArrayOutputStream
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.runBlocking

/**
 * Test upstream on 127.0.0.1, free port: /file serves [DATA] and /big [BIG] with Range support
 * (416 past the end), /broken promises DATA but stops halfway, anything else is 404. The Range
 * header of each request is recorded ("-" for none).
 */
class Upstream : AutoCloseable {

    val ranges = CopyOnWriteArrayList<String>()

    private suspend fun serve(call: ApplicationCall, data: ByteArray) {
        val range = call.request.headers["Range"]
        ranges += range ?: "-"
        if (range == null) {
            call.respondBytes(data, ContentType.Audio.MPEG)
            return
        }
        val (start, end) = range.removePrefix("bytes=").split('-').let {
            it[0].toInt() to minOf(it[1].toIntOrNull() ?: data.size, data.size - 1)
        }
        if (start >= data.size) {
            call.response.header("Content-Range", "bytes */${data.size}")
            call.respond(HttpStatusCode.RequestedRangeNotSatisfiable)
            return
        }
        call.response.header("Content-Range", "bytes $start-$end/${data.size}")
        call.respondBytes(data.copyOfRange(start, end + 1), ContentType.Audio.MPEG, HttpStatusCode.PartialContent)
    }

    private val server = embeddedServer(CIO, host = "127.0.0.1", port = 0) {
        routing {
            get("/file") { serve(call, DATA) }
            get("/big") { serve(call, BIG) }
            get("/broken") {
                call.respondBytesWriter(ContentType.Audio.MPEG, contentLength = DATA.size.toLong()) {
                    writeFully(DATA, 0, DATA.size / 2)
                    flush()
                    throw IllegalStateException("upstream gone")
                }
            }
        }
    }.start(wait = false)

    private val port = runBlocking { server.engine.resolvedConnectors().first().port }

    fun url(path: String) = "http://127.0.0.1:$port$path"

    override fun close() = server.stop(0, 1000)

    companion object {
        val DATA = ByteArray(1000) { (it % 251).toByte() }
        val BIG = ByteArray(16 shl 20) { (it % 253).toByte() }
    }
}

/** Reads an opened source to its end in 300-byte reads. */
fun DataSource.readToEnd(): ByteArray {
    val out = ByteArrayOutputStream()
    val buffer = ByteArray(300)
    while (true) {
        val read = read(buffer, 0, buffer.size)
        if (read == -1) return out.toByteArray()
        out.write(buffer, 0, read)
    }
}

package com.norvitix.lib.proxy.error

import java.io.IOException
import java.io.InputStream
import java.net.Socket
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runInterruptible

/**
 * A connection accepted by the proxy: the request is read through [openStream], the response
 * written through [openWriter].
 */
class ClientConnection(private val socket: Socket) {

    fun openStream(): SocketStream = SocketStream(socket.getInputStream())

    /** A write or flush that takes longer than timeoutMillis closes the connection and fails. */
    fun openWriter(timeoutMillis: Long): ResponseWriter = SocketWriter(socket, timeoutMillis)

    fun isClosed(): Boolean = socket.isClosed

    fun close() = socket.close()
}

/**
 * The read side of a connection: header lines, then body bytes.
 */
class SocketStream(input: InputStream) {

    private val input = input.buffered()

    /** One line without its line break; null at the end of the stream. */
    suspend fun readLine(): String? = runInterruptible(Dispatchers.IO) {
        val line = java.io.ByteArrayOutputStream()
        while (true) {
            val b = input.read()
            if (b == -1) return@runInterruptible if (line.size() == 0) null else line.toString(Charsets.UTF_8)
            if (b == '\n'.code) break
            line.write(b)
        }
        line.toString(Charsets.UTF_8).removeSuffix("\r")
    }

    suspend fun readBytes(count: Int): ByteArray = runInterruptible(Dispatchers.IO) { input.readNBytes(count) }

    fun close() = input.close()
}

/**
 * The write side of a connection; listeners write the whole response, head and body.
 */
interface ResponseWriter {
    suspend fun write(text: String)

    suspend fun write(bytes: ByteArray, offset: Int, length: Int)

    suspend fun flush()
}

private class SocketWriter(private val socket: Socket, private val timeoutMillis: Long) : ResponseWriter {

    private val output = socket.getOutputStream().buffered()

    override suspend fun write(text: String) {
        val bytes = text.toByteArray(Charsets.UTF_8)
        write(bytes, 0, bytes.size)
    }

    override suspend fun write(bytes: ByteArray, offset: Int, length: Int) = timed { output.write(bytes, offset, length) }

    override suspend fun flush() = timed { output.flush() }

    private suspend fun timed(block: () -> Unit) = coroutineScope {
        val watchdog = launch {
            delay(timeoutMillis)
            socket.close()
        }
        try {
            runInterruptible(Dispatchers.IO) { block() }
        } finally {
            watchdog.cancel()
        }
    }
}

object ResponseWriterHelper {
    /** An IOException is logged, not thrown. */
    suspend fun write(writer: ResponseWriter, text: String) {
        try {
            writer.write(text)
        } catch (e: IOException) {
            Logger.d("write error ${e.message}", e, "ResponseWriterHelper")
        }
    }
}

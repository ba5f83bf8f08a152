package com.norvitix.lib.io

/**
 * The client side of a proxied connection, handed in by the proxy server.
 */
interface ClientWriter {
    val isClosed: Boolean

    suspend fun write(buffer: ByteArray, offset: Int, length: Int)

    /**
     * Response heads and error responses are written as text.
     */
    suspend fun write(text: String) {
        val bytes = text.encodeToByteArray()
        write(bytes, 0, bytes.size)
    }
}

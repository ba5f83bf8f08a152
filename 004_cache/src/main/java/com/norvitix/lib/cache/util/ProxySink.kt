package com.norvitix.lib.cache.util

interface ProxySink {
    fun isReady(): Boolean

    suspend fun write(buffer: ByteArray, offset: Int, length: Int)

    /**
     * writeHeader sends error responses through this and ignores any IOException it throws.
     */
    suspend fun writeString(data: String)

    suspend fun flush()

    /**
     * True once the client side is gone.
     */
    fun isClosed(): Boolean = !isReady()
}

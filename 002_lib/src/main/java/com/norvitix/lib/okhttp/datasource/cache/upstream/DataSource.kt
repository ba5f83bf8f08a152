package com.norvitix.lib.okhttp.datasource.cache.upstream

import com.norvitix.lib.proxy.error.Logger

/**
 * Open, then read until -1, then close. open gives the number of bytes to read, -1 if unknown.
 */
interface DataSource {

    fun open(dataSpec: DataSpec): Long

    fun read(buffer: ByteArray, offset: Int, length: Int): Int

    fun close()

    /** The URI read from, null when not open. */
    fun getUri(): String?

    interface DataSourceFactory {
        fun createDataSource(): DataSource
    }
}

interface HttpDataSource : DataSource {

    /** -1 when unknown. */
    fun getLength(): Long

    fun getContentType(): String
}

/**
 * What to read: position and length (-1: to the end), request headers, body and method
 * (httpMethodCode 1 GET, 2 POST), the cache key and flags (1: allow gzip).
 */
class DataSpec(
    val uri: String,
    val position: Long = 0L,
    val length: Long = -1L,
    val key: String? = null,
    val httpRequestHeaders: Map<String, String> = emptyMap(),
    val httpBody: ByteArray? = null,
    val httpMethodCode: Int = 1,
    val flags: Int = 0,
) {
    val httpMethod: String
        get() = if (httpMethodCode == 2) "POST" else "GET"

    fun isFlagSet(flag: Int): Boolean = (flags and flag) == flag

    override fun toString() = "DataSpec($uri, $position, $length, $key)"
}

/**
 * Base of the sources: keeps the spec of the transfer in progress and counts its bytes.
 */
abstract class AbstractStream(private val isNetwork: Boolean) {

    private var currentSpec: DataSpec? = null
    private var transferred = 0L

    protected fun transferInitializing(dataSpec: DataSpec) {
        Logger.d("transfer initializing $dataSpec network=$isNetwork", tag = "AbstractStream")
    }

    protected fun transferStarted(dataSpec: DataSpec) {
        currentSpec = dataSpec
        transferred = 0L
    }

    protected fun bytesTransferred(count: Int) {
        transferred += count
    }

    protected fun transferEnded() {
        Logger.d("transfer ended $currentSpec $transferred bytes", tag = "AbstractStream")
        currentSpec = null
    }
}

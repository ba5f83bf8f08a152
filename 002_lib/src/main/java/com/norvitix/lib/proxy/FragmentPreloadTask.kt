/*
 * Reads one byte range of a URL through the HTTP client and throws the bytes away. fetch sends a
 * single GET with the caller's headers, an optional Range header and a marker header, then drains
 * the response body. cancel may be called while fetch runs, and the shared cancelled flag is the
 * only link between the two.
 */
package com.norvitix.lib.proxy

import com.norvitix.lib.proxy.error.HttpRanges
import com.norvitix.lib.proxy.error.LogLevel
import com.norvitix.lib.proxy.error.Logger
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.prepareRequest
import io.ktor.client.request.url
import io.ktor.http.HttpMethod
import io.ktor.utils.io.ByteReadChannel
import io.ktor.utils.io.readAvailable

class FragmentPreloadTask(private val url: String,
                          private val headers : Map<String, String>,
                          private val position: Long,
                          private val length: Int,
                          private val httpClient: HttpClient) : PreloadSource {

    /**
     * Set by cancel and checked only between chunk reads, so a cancel takes effect at the next 4
     * KiB read, not during one.
     */
    private var cancelled: Boolean = false

    fun isCancelled(): Boolean = cancelled

    override suspend fun fetch() : Boolean {
        try {
            if (Logger.isLoggable(LogLevel.DEBUG, TAG)) {
                Logger.debug("preload task url $url", tag = TAG)
            }

            val response = httpClient.prepareRequest {
                this.url(this@FragmentPreloadTask.url)
                this@FragmentPreloadTask.headers.forEach {
                    this.headers.set(it.key, it.value)
                }
                // When rangeHeader returns null, no Range header is sent, so the request asks for
                // the whole resource.
                HttpRanges.rangeHeader(position, length)?.let {
                    this.headers.set("Range", it)
                }
                // Every request from this class carries request-from: preload.
                this.headers.set(PRELOAD_HEADER, PRELOAD_REQUEST)
                method = HttpMethod.Get
            }

            response.execute {

                if (it.status.value !in 200..299) {
                    // 返回失败就放弃
                    return@execute
                }

                val channel = it.body<ByteReadChannel>()
                val data = ByteArray(4 * 1024)
                // The data is read only to be discarded. The loop ends when the channel closes,
                // when readAvailable returns -1, or when cancel is called.
                while (!channel.isClosedForRead && !isCancelled()) {
                    if (channel.readAvailable(data, 0, data.size) == -1) {
                        break
                    }
                }
            }

            // The result is false if the task was cancelled during the read. The exception handler
            // below also returns false.
            return cancelled.not()
        } catch (e: Exception) {
            e.printStackTrace()
            return false
        }
    }

    override fun cancel() {
        cancelled = true
    }

    companion object {
        private const val TAG = "FragmentPreloadTask"
        private const val PRELOAD_HEADER = "request-from"
        private const val PRELOAD_REQUEST = "preload"
    }

}

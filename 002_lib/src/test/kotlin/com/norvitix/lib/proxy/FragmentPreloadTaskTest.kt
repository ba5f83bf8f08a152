/*
 * Checks FragmentPreloadTask against Upstream. A fetch of a bounded range sends the expected
 * headers and returns true, and cancel ends a fetch of an endless stream so that it returns false.
 */
package com.norvitix.lib.proxy

import com.norvitix.lib.Upstream
import io.ktor.client.HttpClient
import io.ktor.client.engine.cio.CIO
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class FragmentPreloadTaskTest {

    @Test
    fun `fetch asks for the given range and drains it`() = runBlocking {
        Upstream().use { upstream ->
            HttpClient(CIO).use { client ->
                val task = FragmentPreloadTask(upstream.url("/file"), mapOf("X-Test" to "p"), 500, 100, client)
                assertTrue(task.fetch())
                assertEquals("bytes=500-599", upstream.lastHeaders["Range"])
                assertEquals("preload", upstream.lastHeaders["request-from"])
                assertEquals("p", upstream.lastHeaders["X-Test"])
            }
        }
    }

    @Test
    fun `cancel stops a running fetch`() = runBlocking {
        Upstream().use { upstream ->
            HttpClient(CIO).use { client ->
                val task = FragmentPreloadTask(upstream.url("/endless"), emptyMap(), 0, -1, client)
                val result = async(Dispatchers.Default) { task.fetch() }
                // Waits until 100,000 bytes have gone out, so the fetch is running before cancel
                // is called.
                withTimeout(20_000) {
                    while (upstream.endlessSent.get() < 100_000) delay(10)
                }
                task.cancel()
                assertFalse(withTimeout(20_000) { result.await() })
            }
        }
    }
}

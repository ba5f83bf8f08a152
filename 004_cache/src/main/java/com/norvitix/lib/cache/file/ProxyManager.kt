/*
 * Holds one process-wide ProxyServer, starts it lazily and can restart it. start stores the client
 * and host once and launches a background start. fetchSource and stopProxy also try to start the
 * server before they query it. monitor stops the server, waits, and starts it again. A mutex
 * serialises start and stop so the running flag stays in step with the server.
 */
package com.norvitix.lib.cache.file

import com.norvitix.lib.cache.util.Logger
import io.ktor.client.HttpClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

object ProxyManager {

    private val server = ProxyServer()
    private var running = false
    private val mutex = Mutex()
    private var httpClient: HttpClient? = null
    private var started = false
    private var host: String = "127.0.0.1"

    @JvmStatic
    fun start(httpClient: HttpClient, host: String) {
        // Only the first call takes effect, so a later call with another client or host is
        // ignored.
        if (!started) {
            started = true
            this.host = host
            this.httpClient = httpClient
            GlobalScope.launch(Dispatchers.Default) { startLocked() }
        }
    }

    @JvmStatic
    fun register(id: Int, provider: ProxyProvider) {
        server.register(id, provider)
    }

    suspend fun fetchSource(): Result<String> {
        startLocked()
        return server.fetchSource()
    }

    suspend fun stopProxy(): Any? {
        startLocked()
        return server.status()
    }

    suspend fun monitor() {
        stopLocked()
        Logger.error("stoped and delay 2000ms", tag = "ProxyManager")
        delay(2000)
        startLocked()
        delay(1000)
    }

    private suspend fun startLocked() {
        // Throws IllegalStateException until start has supplied a client. This check runs before
        // the lock is taken.
        checkNotNull(httpClient) { "httpClient is null" }
        mutex.withLock {
            if (!running) {
                try {
                    server.start(httpClient!!, host)
                    // The server counts as running only once it can produce a source.
                    server.fetchSource().getOrThrow()
                    running = true
                    Logger.info("start proxy success", tag = "ProxyManager")
                } catch (ex: Exception){
                    ex.printStackTrace()
                }
            }
        }
    }

    private suspend fun stopLocked() {
        mutex.withLock {
            server.stop()
            running = false
        }
    }
}

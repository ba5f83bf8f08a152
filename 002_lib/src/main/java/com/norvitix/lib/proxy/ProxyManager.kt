/*
 * Keeps one ProxyServer for the whole process, and a mutex serialises its start and stop. init
 * stores the client and host once and starts the server in the background. Later calls such as
 * startProxy start it again if needed before querying it. monitorProxy restarts the server: it
 * stops it, waits, then starts it again.
 */
package com.norvitix.lib.proxy

import com.norvitix.lib.proxy.error.Logger
import io.ktor.client.HttpClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

object ProxyManager {

    private val starter = ProxyServer()

    /**
     * Set only after start and a successful getProxyUrl. A failed start leaves it false, so the
     * next startServer call tries again.
     */
    private var started = false

    private val mutex = Mutex()

    private var httpClient: HttpClient? = null

    private var initialized = false

    private var proxyHost = "127.0.0.1"

    @JvmStatic
    fun init(httpClient: HttpClient,  proxyHost : String) {
        // Only the first call has any effect. Later calls with another client or host are ignored.
        if (!initialized) {
            initialized = true
            this.proxyHost = proxyHost
            this.httpClient = httpClient
            GlobalScope.launch(Dispatchers.Default) { startServer() }
        }
    }

    @JvmStatic
    fun addListener(sourceId: Int, listener: ProxyListener) {
        starter.registerHandler(sourceId, listener)
    }

    suspend fun startProxy() : Any? {
        startServer()
        return starter.checkAlive()
    }

    suspend fun stopProxy() : Result<Any?> {
        startServer()
        return starter.getProxyUrl()
    }

    private suspend fun startServer() {
        // This check runs outside the lock, so calling before init throws rather than starting.
        if (httpClient == null) {
            throw IllegalStateException("httpClient is null")
        }

        mutex.withLock {
            if (!started) {
                try {
                    starter.start(httpClient!!, proxyHost)
                    starter.getProxyUrl().getOrThrow()
                    started = true
                    Logger.info("start proxy success", tag = "ProxyManager")
                } catch (e : Exception) {
                    e.printStackTrace()
                }
            }
        }
    }

    private suspend fun stopServer() {
        mutex.withLock {
            starter.close()
            started = false
        }
    }

    suspend fun monitorProxy() {
        stopServer()
        Logger.warn("stoped and delay 2000ms", tag = "ProxyManager")
        delay(2_000)
        startServer()
        delay(1_000)
    }
}

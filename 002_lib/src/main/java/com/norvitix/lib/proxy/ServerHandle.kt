package com.norvitix.lib.proxy

import com.norvitix.lib.proxy.error.ClientConnection
import java.net.ServerSocket
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible

/**
 * A bound server: [await] gives the next accepted connection and throws once it is closed.
 */
interface ServerHandle {
    suspend fun await(): ClientConnection

    fun close()

    /** Suspends until the server is closed. */
    suspend fun join()
}

class ServerSocketWrapper(private val server: ServerSocket) : ServerHandle {

    private val closed = CompletableDeferred<Unit>()

    override suspend fun await(): ClientConnection =
        ClientConnection(runInterruptible(Dispatchers.IO) { server.accept() })

    override fun close() {
        server.close()
        closed.complete(Unit)
    }

    override suspend fun join() = closed.await()
}

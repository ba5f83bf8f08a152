/*
 * Runs a local HTTP proxy on the given host, binding the first free port from a small fixed range
 * and pointing the default ProxySelector at it. start launches a ServerLoop coroutine and suspends
 * until the loop signals that binding either succeeded or failed. The loop then accepts
 * connections and launches each one into handleConnection, which parses the request, answers pings
 * through ProxyGate, unwraps nested proxy URLs and passes the request to the ProxyListener
 * registered for its source_id. close sets the shared closed flag, closes and cancels the loop,
 * and waits on closeChannel, which the loop's finally block fills.
 */
package com.norvitix.lib.proxy

import com.norvitix.lib.proxy.error.ClientConnection
import com.norvitix.lib.proxy.error.LogLevel
import com.norvitix.lib.proxy.error.Logger
import com.norvitix.lib.proxy.error.ProxySelectorWrapper
import com.norvitix.lib.proxy.error.ResponseWriter
import com.norvitix.lib.proxy.error.SocketStream

import io.ktor.client.HttpClient
import io.ktor.http.Url

import java.net.InetAddress
import java.net.ProxySelector
import java.net.ServerSocket
import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.DelicateCoroutinesApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class ProxyServer {

    /**
     * Keyed by the request's source_id header; registering the same id again replaces the earlier
     * listener.
     */
    private val handlers = hashMapOf<Int, ProxyListener>()
    /**
     * Stays -1 until a bind succeeds; getProxyUrl and unwrapProxyUrl both build the local address
     * from it.
     */
    private var port = -1
    private var serverHandle: ServerHandle? = null
    private var proxyGate: ProxyGate? = null
    private var startError: Exception? = null
    /**
     * Read by acceptLoop only after each accept returns, so setting it does not interrupt a
     * pending accept by itself.
     */
    private var closed = false
    private var job: Job? = null
    /**
     * Capacity 1 lets the loop's finally block trySend without suspending, even when close has not
     * started receiving yet.
     */
    private var closeChannel: Channel<Unit>? = null

    fun setStartError(startError: Exception?) {
        this.startError = startError
    }

    @OptIn(DelicateCoroutinesApi::class)
    suspend fun start(client: HttpClient, host: String) {
        closed = false
        // Capacity 1 means the loop's trySend succeeds even if it runs before start reaches
        // receive.
        val startChannel = Channel<Unit>(capacity = 1)
        closeChannel = Channel(1)
        // The loop runs in its own Default scope, so cancelling the caller's coroutine does not
        // stop the server; only close cancels this job.
        job = CoroutineScope(Dispatchers.Default).launch {
            ServerLoop(this, host, startChannel, client).run()
        }
        Logger.i("socket server start wait", tag = TAG)
        // ServerLoop sends on both the success and the failure path, so start returns either way;
        // getProxyUrl tells which happened.
        startChannel.receive()
        Logger.i("socket server start finish", tag = TAG)

        // Self-check after a 2000 ms delay; its result is only logged and is not awaited by start.
        GlobalScope.launch(Dispatchers.Default) {
            delay(2000)
            val result = checkPing()
            Logger.i("server proxy finish $result", tag = TAG)
        }
    }

    suspend fun close() {
        Logger.i("server proxy close", tag = TAG)
        // Set before the handle is closed so acceptLoop breaks instead of awaiting another
        // connection.
        closed = true
        serverHandle?.close()
        serverHandle = null
        job?.cancel("close")
        // Suspends until ServerLoop's finally block has closed and joined the socket; with no
        // prior start the channel is null and this returns at once.
        closeChannel?.receive()
        Logger.i("server proxy close finish", tag = TAG)
    }

    private suspend fun checkPing(): Boolean {
        // False when no port was bound, because proxyGate is only created after a successful bind.
        return proxyGate?.request(GATE_PING) ?: false
    }

    fun registerHandler(sourceId: Int, handler: ProxyListener) {
        handlers[sourceId] = handler
    }

    /**
     * After close, serverHandle is null, so this returns a failure even though the server once
     * ran; the cause is the last recorded bind error, which may be null.
     */
    fun getProxyUrl() : Result<String> {
        return if (serverHandle != null) {
            Result.success("http://127.0.0.1:$port")
        } else {
            Result.failure(ProxyException("proxy server start error", startError))
        }
    }

    private inner class ServerLoop(
        private val scope: CoroutineScope,
        private val host: String,
        private val startSignal: Channel<Unit>,
        private val client: HttpClient
    ) {
        suspend fun run() {
            var handle: ServerHandle? = null
            var boundPort: Int? = null

            try {
                // Tries ports in order, e.g. i = 0 gives 55588 and i = 4 gives 55592, stopping at
                // the first successful bind.
                for (i in 0 until START_PORT_COUNT) {
                    val p = offsetPort(i)
                    try {
                        // Assigned before the bind attempt, so after every port fails it still
                        // holds the last port tried; the null check on handle below is what
                        // detects that failure.
                        boundPort = p
                        Logger.d("start port $p", tag = TAG)
                        // Backlog of 8 pending connections, bound only to the address that host
                        // resolves to.
                        val server = ServerSocket(p, 8, InetAddress.getByName(host))
                        val selector = ProxySelector.getDefault()
                        // An already installed wrapper is retargeted instead of wrapped again, so
                        // repeated starts do not nest wrappers.
                        if (selector is ProxySelectorWrapper) {
                            selector.setHost(host)
                            selector.setPort(p)
                        } else {
                            ProxySelector.setDefault(ProxySelectorWrapper(selector, host, p))
                        }
                        handle = ServerSocketWrapper(server)
                        break
                    } catch (e: Exception) {
                        Logger.d("bind error $e ${e.message} $boundPort", tag = TAG)
                        val msg = e.message
                        runCatching { handle?.close() }
                        // This check only adds a log line; the loop moves on to the next port for
                        // any error, and each failure overwrites startError.
                        if (msg != null && (
                                msg.contains("EADDRINUSE") ||
                                msg.contains("Address already in use") ||
                                msg == "Cannot assign requested address"
                                )) {
                            Logger.d("continue find free port", tag = TAG)
                        }
                        setStartError(e)
                    }
                }

                // Local copies let the compiler treat the values as non-null in the success
                // branch.
                val readyHandle = handle
                val readyPort = boundPort
                if (readyHandle == null || readyPort == null) {
                    Logger.d("serverSocket or serverPort is null", tag = TAG)
                    startSignal.trySend(Unit)
                } else {
                    Logger.i("http proxy start $readyPort", tag = TAG)
                    serverHandle = readyHandle
                    port = readyPort
                    // The gate talks to this server's own port, giving checkPing and checkAlive a
                    // round trip through the proxy.
                    proxyGate = ProxyGate(client, "127.0.0.1", readyPort)
                    startSignal.trySend(Unit)
                    try {
                        // Returns only once closed is seen; cancellation and accept errors are
                        // logged and fall through to the finally block.
                        acceptLoop(readyHandle)
                    } catch (ce: CancellationException) {
                        if (Logger.isLoggable(LogLevel.ERROR, TAG)) {
                            Logger.d("Coroutine cancel", tag = TAG)
                        }
                    } catch (e: Throwable) {
                        if (Logger.isLoggable(LogLevel.ERROR, TAG)) {
                            Logger.d("serverSocket.accept error $e", tag = TAG)
                        }
                    }
                }
            } finally {
                if (Logger.isLoggable(LogLevel.INFO, TAG)) {
                    Logger.i("http proxy end", tag = TAG)
                }
                Logger.i("serverSocket close start", tag = TAG)
                // Closing again is harmless to the flow because errors are swallowed; join waits
                // for the handle to finish before close is released.
                runCatching {
                    handle?.close()
                    Logger.i("serverSocket close", tag = TAG)
                    handle?.join()
                }
                Logger.i("serverSocket close finish", tag = TAG)
                // Releases a suspended close(); the send happens whether or not the bind
                // succeeded.
                closeChannel?.trySend(Unit)
            }
        }

        // Hands every accepted connection to its own coroutine until the server is closed.
        private suspend fun acceptLoop(serverHandle: ServerHandle) {
            // Each accepted connection is launched at the top of the next iteration, before closed
            // is checked, so the last connection accepted is still handled.
            var conn: ClientConnection? = null
            while (true) {
                conn?.let {
                    scope.launch {
                        handleConnection(it)
                    }
                }
                if (closed) break
                conn = serverHandle.await()
            }
        }
    }

    /**
     * Invalid input ends with a 502 response: a missing "v" header or source URL, a missing or
     * non-numeric source_id, or a "v" chain with an empty parameter.
     */
    private suspend fun handleConnection(conn: ClientConnection) {
        var socket: SocketStream? = null
        var response: ResponseWriter? = null
        try {
            socket = conn.openStream()
            val request = HttpRequestParser(socket)
            request.parse()

            val sourceUrl = request.readSourceUrl()
            val rawProxyUrl = request.header("v")

            if (rawProxyUrl == null || sourceUrl == null) {
                if (Logger.isLoggable(LogLevel.ERROR, TAG)) {
                    Logger.d("invalid request detected, sourceUrl is null", tag = TAG)
                }
                response = conn.openWriter(3000L)
                response.write(HttpRequestParser.errorResponse(502))
                return
            }

            val currentProxyGate = proxyGate
            if (currentProxyGate != null && currentProxyGate.isPing(rawProxyUrl)) {
                Logger.i("accept ping", tag = TAG)
                response = conn.openWriter(3000L)
                currentProxyGate.respond(response)
                return
            }

            // A copy, so removing Range and both Host spellings does not alter the parser's own
            // header map; the range is passed separately as start and end.
            val requestHeaders = HashMap(request.headers())
            val range = requestHeaders.remove("Range")
            requestHeaders.remove("host")
            requestHeaders.remove("Host")

            val sourceId = try {
                // A missing header makes the non-null assertion throw, which the catch below turns
                // into a 502 like a malformed number.
                Integer.parseInt(request.header("source_id")!!)
            } catch (e: Exception) {
                if (Logger.isLoggable(LogLevel.ERROR, TAG)) {
                    Logger.d("get source id ${e.message}", tag = TAG)
                }
                response = conn.openWriter(3000L)
                response.write(HttpRequestParser.errorResponse(502))
                return
            }

            val destination = unwrapProxyUrl(rawProxyUrl)
            if (destination == null) {
                response = conn.openWriter(3000L)
                response.write(HttpRequestParser.errorResponse(502))
                return
            }

            // A start and end of -1 mark a request without a Range header.
            val httpRequest = if (!range.isNullOrEmpty()) {
                val (start, end) = HttpRequestParser.parseRange(range)
                ProxyRequest(destination, sourceUrl, requestHeaders, sourceId, start, end, request.body(), request.method())
            } else {
                ProxyRequest(destination, sourceUrl, requestHeaders, sourceId, -1, -1, request.body(), request.method())
            }

            if (Logger.isLoggable(LogLevel.ERROR, TAG)) {
                Logger.d("get request headers $requestHeaders range:${httpRequest.start}-${httpRequest.end} ${httpRequest.url}", tag = TAG)
            }

            // 8000 ms when request-from is "musicplayer" or the User-Agent contains "VLC"; every
            // other request gets 3000 ms.
            val timeout = if (requestHeaders["request-from"] != "musicplayer") {
                val userAgent = requestHeaders["User-Agent"]
                if (userAgent != null && userAgent.contains("VLC")) {
                    8000L
                } else {
                    3000L
                }
            } else {
                8000L
            }

            response = conn.openWriter(timeout)
            // With no listener for this source id nothing is written, and the connection is simply
            // closed in finally.
            handlers[httpRequest.sourceId]?.handle(conn, httpRequest, response)
        } catch (e: Exception) {
            if (Logger.isLoggable(LogLevel.ERROR, TAG)) {
                Logger.d("Exception $e ${e.message}", e, tag = TAG)
            }
        } finally {
            finishConnection(conn, response, socket)
        }
    }

    // Each step is attempted on its own; failures are ignored.
    private suspend fun finishConnection(conn: ClientConnection, response: ResponseWriter?, socket: SocketStream?) {
        // Flushing first lets buffered response bytes reach the client before the socket and
        // connection are closed.
        runCatching { response?.flush() }
        runCatching { socket?.close() }
        runCatching { conn.close() }
    }

    // Follows "v" parameters of URLs that point back at this proxy; null when one is missing.
    private fun unwrapProxyUrl(raw: String): String? {
        var current = raw
        // A URL that points back at this proxy is replaced by its own "v" parameter until the
        // value names another host, so a proxy URL nested twice resolves to the innermost
        // destination.
        while (current.startsWith("http://127.0.0.1:$port")) {
            val value = Url(current).parameters["v"]
            if (value.isNullOrEmpty()) {
                return null
            }
            current = value
        }
        return current
    }


    /**
     * Index 0 to START_PORT_COUNT - 1, giving 55588 to 55592.
     */
    private fun offsetPort(index: Int) : Int {
        return index + START_PORT
    }

    /**
     * Sends the alive code through the proxy itself; false when no port was bound.
     */
    suspend fun checkAlive() : Boolean {
        return proxyGate?.request(GATE_ALIVE) ?: false
    }

    companion object {
        private const val TAG = "HttpProxyServer"
        private const val START_PORT = 55588
        private const val START_PORT_COUNT = 5
        // Request codes passed to ProxyGate.request
        private const val GATE_ALIVE = 1
        private const val GATE_PING = 3
    }
}

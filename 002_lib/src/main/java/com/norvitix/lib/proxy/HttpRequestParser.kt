package com.norvitix.lib.proxy

import com.norvitix.lib.proxy.error.SocketStream
import io.ktor.http.HttpStatusCode
import io.ktor.http.parseQueryString

/**
 * Reads one HTTP request from a connection: request line, headers and body.
 */
class HttpRequestParser(private val socket: SocketStream) {

    private var method = "GET"
    private var target: String? = null
    private val headers = LinkedHashMap<String, String>()
    private var body: RequestBody? = null

    suspend fun parse() {
        val requestLine = socket.readLine()?.split(' ') ?: return
        if (requestLine.size < 2) return
        method = requestLine[0]
        target = requestLine[1]
        while (true) {
            val line = socket.readLine()
            if (line.isNullOrEmpty()) break
            val colon = line.indexOf(':')
            if (colon > 0) headers[headerName(line.substring(0, colon).trim())] = line.substring(colon + 1).trim()
        }
        val length = header("Content-Length")?.toIntOrNull() ?: 0
        if (length > 0) {
            body = RequestBody(header("Content-Type").orEmpty(), socket.readBytes(length))
        }
    }

    fun method(): String = method

    /** The request target, as "/path?query"; null when no request was read. */
    fun readSourceUrl(): String? = target

    /** The query parameter of the target with this name, else the header. */
    fun header(name: String): String? {
        val query = target?.substringAfter('?', "")
        if (!query.isNullOrEmpty()) {
            parseQueryString(query)[name]?.let { return it }
        }
        return headers.entries.firstOrNull { it.key.equals(name, ignoreCase = true) }?.value
    }

    fun headers(): Map<String, String> = headers

    fun body(): RequestBody? = body

    companion object {
        /** Names the proxy reads by exact spelling; a request's name in any case is kept in this one. */
        private val KNOWN_NAMES = listOf("Range", "Host", "User-Agent", "request-from")

        private fun headerName(name: String) = KNOWN_NAMES.firstOrNull { it.equals(name, ignoreCase = true) } ?: name

        private val CONTENT_RANGE = Regex("bytes\\s+(?:(\\d+)-\\d+|\\*)/(\\d+|\\*)")

        /** "bytes a-b/N" to (a, N); a is null for "*" in place of a-b, N for "*" in its place. */
        fun parse(contentRange: String): Pair<Long?, Long?> {
            val match = CONTENT_RANGE.find(contentRange) ?: return null to null
            return match.groupValues[1].toLongOrNull() to match.groupValues[2].toLongOrNull()
        }

        /** "bytes=S-E" to (S, E); E is -1 when the range is open. */
        fun parseRange(range: String): Pair<Long, Long> {
            val bounds = range.substringAfter('=').substringBefore(',').split('-')
            return bounds[0].trim().toLong() to (bounds.getOrNull(1)?.trim()?.toLongOrNull() ?: -1L)
        }

        /** The whole reply for an error status; 600 marks a socket timeout. */
        fun errorResponse(code: Int): String {
            val reason = if (code == 600) "Socket Timeout" else HttpStatusCode.fromValue(code).description
            return "HTTP/1.1 $code $reason\r\nContent-Length: 0\r\nConnection: close\r\n\r\n"
        }

        fun errorMessage(code: Int): String = errorResponse(code)
    }
}

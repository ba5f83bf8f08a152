package com.norvitix.lib.cache.core

/**
 * Content-Range parsing and the response head of a proxied request.
 */
object ContentRangeParser {

    /** "bytes a-b/N" to (a, N), with "*" in place of a-b to (null, N); null where absent. */
    fun parse(contentRange: String): Pair<Long?, Long?> = com.norvitix.lib.proxy.HttpRequestParser.parse(contentRange)

    /**
     * 200 with the total as Content-Length when position is -1, else 206 with Content-Range from
     * position to the inclusive end length (-1/-2 or past the total: the last byte). No length
     * when the total is -1.
     */
    fun buildHeader(position: Long, length: Long, totalLength: Long, mimeType: String): String {
        val head = StringBuilder()
        if (position == -1L) {
            head.append("HTTP/1.1 200 OK\r\n")
            if (totalLength != -1L) head.append("Content-Length: $totalLength\r\n")
        } else {
            head.append("HTTP/1.1 206 Partial Content\r\n")
            if (totalLength != -1L) {
                val end = if (length < 0 || length >= totalLength) totalLength - 1 else length
                head.append("Content-Range: bytes $position-$end/$totalLength\r\n")
                head.append("Content-Length: ${end - position + 1}\r\n")
            }
        }
        head.append("Content-Type: $mimeType\r\nAccept-Ranges: bytes\r\nConnection: close\r\n\r\n")
        return head.toString()
    }
}

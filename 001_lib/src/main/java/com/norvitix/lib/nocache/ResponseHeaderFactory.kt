package com.norvitix.lib.nocache

object ResponseHeaderFactory {
    /**
     * The response head for the client: 200 for the whole resource (start -1), else 206 with
     * Content-Range; end is inclusive, -1 meaning to the end. A length of -1 is unknown.
     */
    fun create(start: Long, end: Long, contentLength: Long, mimeType: String): String {
        return buildString {
            if (start < 0) {
                append("HTTP/1.1 200 OK\r\n")
                if (contentLength >= 0) {
                    append("Content-Length: $contentLength\r\n")
                }
            } else {
                append("HTTP/1.1 206 Partial Content\r\n")
                var last = if (end >= 0) end else contentLength - 1
                if (contentLength >= 0 && last >= contentLength) {
                    last = contentLength - 1
                }
                val total = if (contentLength >= 0) contentLength.toString() else "*"
                if (last >= start) {
                    append("Content-Range: bytes $start-$last/$total\r\n")
                    append("Content-Length: ${last - start + 1}\r\n")
                }
            }
            append("Content-Type: $mimeType\r\n")
            append("Accept-Ranges: bytes\r\n")
            append("\r\n")
        }
    }
}

/*
 * Copies whatever is read from the upstream into the sink as it passes through. open opens the
 * upstream first and opens the sink only when the upstream reports a non-zero length. close always
 * closes the upstream, then closes the sink if it was opened.
 */
package com.norvitix.lib.cache.source.base

class TeeDataSource(
    private val upstream: DataSource,
    private val sink: DataSink
) : DataSource, SourceInfo {
    private var sinkOpened = false
    private var bytesRemaining: Long = 0
    override fun open(dataSpec: DataSpec): Long {
        bytesRemaining = upstream.open(dataSpec)
        // With zero bytes the sink is never opened, and read returns -1 at once.
        if (bytesRemaining == 0L) {
            return 0
        }
        var dataSpec = dataSpec
        // For example, an open-ended spec with an upstream reporting 5000 bytes opens the sink
        // with length 5000. subrange does not apply its offset.
        if (dataSpec.length == -1L && bytesRemaining != -1L) {
            dataSpec = dataSpec.subrange( /* offset= */0, bytesRemaining)
        }
        sinkOpened = true
        sink.open(dataSpec)
        return bytesRemaining
    }

    override fun getUri(): String? {
        return upstream.getUri()
    }

    override fun close() {
        // The finally block closes the sink even when closing the upstream throws.
        try {
            upstream.close()
        } finally {
            if (sinkOpened) {
                sinkOpened = false
                sink.close()
            }
        }
    }

    override fun read(buffer: ByteArray, offset: Int, readLength: Int): Int {
        if (bytesRemaining == 0L) {
            return -1
        }
        val bytesRead = upstream.read(buffer, offset, readLength)
        if (bytesRead > 0) {
            sink.write(buffer, offset, bytesRead)
            // An unknown length of -1 is left as it is, so reads continue until the upstream
            // returns 0 or less.
            if (bytesRemaining != -1L) {
                bytesRemaining -= bytesRead.toLong()
            }
        }
        return bytesRead
    }

    override fun getLength(): Long {
        return if (upstream is SourceInfo) upstream.getLength() else -1L
    }

    override fun getContentType(): String {
        return if (upstream is SourceInfo) upstream.getContentType() else "unknown"
    }
}

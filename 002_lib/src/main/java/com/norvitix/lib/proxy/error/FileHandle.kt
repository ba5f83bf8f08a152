package com.norvitix.lib.proxy.error

/**
 * Reads a file from a position that [seek] moves; [read] gives -1 at the end.
 */
class FileHandle(private val handle: okio.FileHandle) {

    private var position = 0L

    fun seek(position: Long) {
        this.position = position
    }

    fun size(): Long = handle.size()

    fun read(bytes: ByteArray, offset: Int, length: Int): Int {
        val read = handle.read(position, bytes, offset, length)
        if (read > 0) position += read
        return read
    }

    fun close() = handle.close()
}

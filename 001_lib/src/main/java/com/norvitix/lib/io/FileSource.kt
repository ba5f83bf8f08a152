package com.norvitix.lib.io

import okio.Buffer
import okio.FileHandle
import okio.FileSystem
import okio.Path
import okio.Path.Companion.toPath

class FileSource(private val path: Path) : ByteSource {

    /**
     * The read offset is tracked in position, not by the handle, so setPosition only takes effect
     * on the next read.
     */
    private val fileSystem = FileSystem.SYSTEM
    private val normalizedPath = path.toString().toPath()
    private var fileHandle: FileHandle? = null
    private var position = 0L
    private val buffer = Buffer()

    override fun setPosition(position: Long) {
        this.position = position
    }

    override fun getSize(): Long {
        val metadata = fileSystem.metadataOrNull(normalizedPath)
        // A missing file reports size 0.
        return metadata?.size ?: 0L
    }

    override fun read(bytes: ByteArray, offset: Int, byteCount: Int): Int {
        // Open file handle if not already open
        if (fileHandle == null) {
            // The handle is opened on first read and reused. After close it is reopened on demand.
            fileHandle = fileSystem.openReadOnly(normalizedPath)
        }

        val handle = fileHandle!!

        // Clear the buffer before reading
        buffer.clear()

        // Read data from file at current position
        val bytesBuffered = handle.read(position, buffer, byteCount.toLong())

        // Returns -1 at end of file, and also when byteCount is 0.
        if (bytesBuffered <= 0L) {
            // EOF reached or nothing read
            return -1
        }

        // Copy buffered data into the byte array
        val bytesRead = buffer.read(bytes, offset, bytesBuffered.toInt())

        if (bytesRead <= 0) {
            return -1
        }

        // Update position
        position += bytesRead

        return bytesRead
    }

    override fun close() {
        fileHandle?.close()
        fileHandle = null
    }
}

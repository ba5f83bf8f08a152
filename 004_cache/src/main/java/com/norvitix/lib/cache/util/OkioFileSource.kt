/*
 * Reads a local file at an explicit position through Okio, advancing the position by each read's
 * byte count.
 */
package com.norvitix.lib.cache.util

import okio.FileHandle
import okio.FileSystem
import okio.Path
import okio.Path.Companion.toPath

class OkioFileSource(private val path: Path) : RandomAccessSource {

    private val fileSystem: FileSystem = FileSystem.SYSTEM
    private val resolvedPath: Path = path.toString().toPath()
    private var handle: FileHandle? = null
    private var position: Long = 0

    override fun setPosition(position: Long) {
        this.position = position
    }

    override fun length(): Long {
        // A missing file, or one whose size the file system does not report, counts as length 0.
        val metadata = fileSystem.metadataOrNull(resolvedPath) ?: return 0
        return metadata.size ?: 0
    }

    override fun read(bytes: ByteArray, offset: Int, count: Int): Int {
        // The handle is opened lazily on the first read
        val fh = handle ?: fileSystem.openReadOnly(resolvedPath).also { handle = it }
        val n = fh.read(position, bytes, offset, count)
        // Any result of zero or less, including end of file, is reported as -1 and leaves the
        // position unchanged.
        if (n <= 0) return -1
        position += n
        return n
    }

    override fun close() {
        handle?.close()
        // Clearing the handle lets a later read reopen the file, and the position is kept.
        handle = null
    }
}

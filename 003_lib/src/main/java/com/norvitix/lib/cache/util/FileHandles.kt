package com.norvitix.lib.cache.util

import java.io.FileNotFoundException
import okio.FileSystem
import okio.Path

/**
 * A positioned reader on one file.
 */
typealias FileHandle = RandomAccessSource

object FileHandles {
    /**
     * Throws FileNotFoundException when no file is at path.
     */
    fun open(path: Path): FileHandle {
        if (!FileSystem.SYSTEM.exists(path)) {
            throw FileNotFoundException(path.toString())
        }
        return RandomAccessSources.create(path)
    }
}

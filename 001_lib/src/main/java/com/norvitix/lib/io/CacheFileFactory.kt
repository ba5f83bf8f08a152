/*
 * Wraps a path in a new CacheFile without touching the disk.
 */
package com.norvitix.lib.io

object CacheFileFactory {
    fun create(path: String): CacheFile = CacheFile(path)
}

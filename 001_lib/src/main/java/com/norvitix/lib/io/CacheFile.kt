package com.norvitix.lib.io

import com.norvitix.lib.cache.impl.Cache
import java.io.File

/**
 * A file or folder of the cache, equal to another when the paths are equal.
 */
class CacheFile(private val path: String) {

    private val file = File(path)

    fun name(): String = file.name

    fun path(): String = path

    fun exists(): Boolean = file.exists()

    /**
     * Throws when the folder can't be made.
     */
    fun mkdirs() {
        if (!file.mkdirs() && !file.isDirectory) {
            throw Cache.CacheException("Failed to create folder: $path")
        }
    }

    fun delete(): Boolean = file.delete()

    /**
     * Empty for a plain file or a missing folder.
     */
    fun listFiles(): Array<CacheFile> {
        return file.listFiles()?.map { CacheFile(it.path) }?.toTypedArray() ?: emptyArray()
    }

    fun length(): Long = file.length()

    fun createNewFile(): Boolean = file.createNewFile()

    fun renameTo(dest: CacheFile): Boolean = file.renameTo(dest.file)

    override fun equals(other: Any?): Boolean = other is CacheFile && other.path == path

    override fun hashCode(): Int = path.hashCode()

    override fun toString(): String = path
}

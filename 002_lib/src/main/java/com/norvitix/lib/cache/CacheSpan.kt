package com.norvitix.lib.cache

import com.norvitix.lib.kmp.file.KFile
import com.norvitix.lib.kmp.file.createFile
import kotlinx.io.files.SystemPathSeparator

/**
 * A byte range of a key: cached in a file, or a hole (no file) not yet cached.
 */
interface CacheSpan {

    fun key(): String

    fun position(): Long

    /** -1 for a hole that runs to the end of the resource. */
    fun length(): Long

    fun file(): KFile?

    fun lastTouch(): Long

    fun isCached(): Boolean
}

/**
 * Span files are named "<id>.<position>.<lastTouch>.span"; the id maps to the key in the
 * [ContentIndex].
 */
class SimpleCacheSpan(
    private val key: String,
    private val position: Long,
    private val length: Long,
    private val lastTouch: Long,
    private val file: KFile?,
) : CacheSpan {

    override fun key() = key

    override fun position() = position

    override fun length() = length

    override fun file() = file

    override fun lastTouch() = lastTouch

    override fun isCached() = file != null

    fun copyWithFileAndLastTouch(file: KFile, lastTouch: Long) =
        SimpleCacheSpan(key, position, length, lastTouch, file)

    override fun toString() = "[$position, $length] $file"

    companion object {
        internal const val TIME_UNSET = -9223372036854775807L
        private const val SUFFIX = ".span"
        private val NAME = Regex("(\\d+)\\.(\\d+)\\.(-?\\d+)\\.span")

        fun createLookup(key: String, position: Long, length: Long) =
            SimpleCacheSpan(key, position, length, TIME_UNSET, null)

        fun getCacheFile(dir: KFile, id: Int, position: Long, lastTouch: Long): KFile =
            createFile(dir.getAbsolutePath() + SystemPathSeparator + "$id.$position.$lastTouch$SUFFIX")

        /**
         * The span a file holds, or null when its name is not a span name, its id has no key or
         * it is empty. A length of -1 takes the file's, a TIME_UNSET touch time the name's.
         */
        fun createCacheEntry(file: KFile, length: Long, lastTouch: Long, index: ContentIndex): SimpleCacheSpan? {
            val match = NAME.matchEntire(file.getName()) ?: return null
            val key = index.getKeyForId(match.groupValues[1].toInt()) ?: return null
            val fileLength = if (length == -1L) file.length() else length
            if (fileLength == 0L) return null
            val touch = if (lastTouch == TIME_UNSET) match.groupValues[3].toLong() else lastTouch
            return SimpleCacheSpan(key, match.groupValues[2].toLong(), fileLength, touch, file)
        }
    }
}

package com.norvitix.lib.cache.impl

import com.norvitix.lib.io.CacheFile
import com.norvitix.lib.io.CacheFileFactory
import kotlinx.io.files.SystemPathSeparator

/**
 * A span of SimpleCache. A cached span's file is named "<id>.<position>.<lastTouch>.span", id
 * being its key's id in the ContentIndex.
 */
class SimpleCacheSpan private constructor(
    private val key: String,
    private val position: Long,
    private val length: Long,
    private val lastTouch: Long,
    private val file: CacheFile?,
) : CacheSpan {

    override fun key(): String = key

    override fun position(): Long = position

    override fun length(): Long = length

    override fun file(): CacheFile? = file

    override fun lastTouch(): Long = lastTouch

    override val isCached: Boolean
        get() = file != null

    internal fun copyWith(file: CacheFile, lastTouch: Long): SimpleCacheSpan {
        return SimpleCacheSpan(key, position, length, lastTouch, file)
    }

    override fun toString(): String = "SimpleCacheSpan($key, $position, $length, ${file ?: "hole"})"

    companion object {
        private const val LENGTH_UNSET: Long = -1
        private const val TIME_UNSET: Long = Long.MIN_VALUE + 1
        private const val SUFFIX = ".span"
        private val NAME = Regex("""(\d+)\.(\d+)\.(\d+)\.span""")

        /**
         * The span stored in file, or null when the name is not a span's, its id has no key in
         * index, or it is empty. An unset length or touch time is taken from the file.
         */
        fun create(file: CacheFile, length: Long, lastTouch: Long, index: ContentIndex): SimpleCacheSpan? {
            val match = NAME.matchEntire(file.name()) ?: return null
            val (id, position, touched) = match.destructured
            val key = id.toIntOrNull()?.let { index.keyForId(it) } ?: return null
            val spanLength = if (length == LENGTH_UNSET) file.length() else length
            if (spanLength == 0L) {
                return null
            }
            val spanTouch = if (lastTouch == TIME_UNSET) touched.toLongOrNull() ?: return null else lastTouch
            return SimpleCacheSpan(key, position.toLongOrNull() ?: return null, spanLength, spanTouch, file)
        }

        fun createHole(key: String, position: Long, length: Long): SimpleCacheSpan {
            return SimpleCacheSpan(key, position, length, TIME_UNSET, null)
        }

        fun createCacheFile(dir: CacheFile, id: Int, position: Long, lastTouch: Long): CacheFile {
            return CacheFileFactory.create(dir.path() + SystemPathSeparator + "$id.$position.$lastTouch$SUFFIX")
        }
    }
}

/*
 * Serves a requested byte range of a resource by stitching together cache spans and upstream
 * reads. `open` derives the cache key, works out `bytesRemaining` from stored content metadata and
 * the requested length, and calls `openNextSource`. `openNextSource` asks the cache for the span
 * at `readPosition` and picks a source for it: a cached span is read from its file through
 * `cacheReadDataSource`, and a hole is fetched through the tee (upstream plus cache sink) or
 * straight from upstream. `read` advances `readPosition` and `bytesRemaining`, and moves to the
 * next span when a source ends early or a periodic check position is reached while reading
 * upstream. A hole span stays locked while it is being written and is released in
 * `closeCurrentSource`.
 */
package com.norvitix.lib.cache.source

import com.norvitix.lib.cache.core.CacheListener
import com.norvitix.lib.cache.core.RequestSpec
import com.norvitix.lib.cache.http.HttpResponseException
import com.norvitix.lib.cache.source.base.DataSink
import com.norvitix.lib.cache.source.base.DataSource
import com.norvitix.lib.cache.source.base.DataSourceException
import com.norvitix.lib.cache.source.base.DataSpec
import com.norvitix.lib.cache.source.base.PlaceholderDataSource
import com.norvitix.lib.cache.source.base.SourceInfo
import com.norvitix.lib.cache.source.base.TeeDataSource
import com.norvitix.lib.cache.util.LogLevel
import com.norvitix.lib.cache.util.Logger
import com.norvitix.lib.cache.util.TraceUtil
import kotlin.math.min

/**
 * `cacheReadDataSource` opens the cache files of fully cached spans, and `cacheWriteSink` may be
 * null to disable writing. `flags` is a bitmask of the `FLAG_*` constants decoded in `init`.
 */
class CacheDataSource(
    val cache: Cache,
    upstream: DataSource?,
    private val cacheReadDataSource: DataSource,
    cacheWriteSink: DataSink?,
    keyFactory: CacheKeyFactory?,
    flags: Int,
    private val listener: EventListener?
) : DataSource, SourceInfo {

    /**
     * When set, `openNextSource` uses `cache.startReadWrite`, which can return a lockable hole
     * span; otherwise it uses `cache.startReadOnly`.
     */
    private val blockOnCache: Boolean
    /**
     * Once `seenCacheError` is set, every later `open` bypasses the cache for the whole request.
     */
    private val ignoreCacheOnError: Boolean
    /**
     * Requests with `LENGTH_UNSET` length bypass the cache when this is set.
     */
    private val ignoreCacheForUnsetLength: Boolean

    /**
     * Never null: with no upstream it is `PlaceholderDataSource.instance`, so the identity checks
     * against it below still work.
     */
    private val upstreamDataSource: DataSource
    /**
     * A tee that copies upstream bytes into the sink; null when either upstream or sink is
     * missing, in which case holes are read from upstream without caching.
     */
    private val cacheWriteDataSource: DataSource?
    val keyFactory: CacheKeyFactory

    /**
     * Value returned by `getUri`: set in `open` from the redirected URI in metadata or the spec
     * URI, replaced by the real source URI whenever a non-cache source opens, and cleared in
     * `close`.
     */
    private var key: String?

    private var currentDataSpec: DataSpec? = null
    /**
     * Spec actually passed to `currentDataSource`; `read` compares its length with
     * `currentDataSourceBytesRead` to tell an early upstream end from a normal one.
     */
    private var nextDataSpec: DataSpec? = null
    private var currentDataSource: DataSource? = null
    /**
     * Reset to 0 by each `openNextSource`, so it counts only bytes from the current source.
     */
    private var currentDataSourceBytesRead: Long = 0

    /**
     * Absolute position in the resource, not in a span file.
     */
    private var readPosition: Long = 0
    /**
     * `LENGTH_UNSET` means unknown; 0 makes `read` return `RESULT_END_OF_INPUT` at once.
     */
    private var bytesRemaining: Long = 0

    /**
     * Set only for hole spans, so exactly the locked span gets released when the current source
     * closes.
     */
    private var lockedHoleSpan: CacheSpan? = null

    /**
     * Sticky: nothing in this class resets it.
     */
    private var seenCacheError: Boolean = false

    /**
     * True when `open` decided to skip the cache for this request, so `openNextSource` asks for no
     * span.
     */
    private var currentRequestIgnoreCache: Boolean = false
    /**
     * Bytes served from cache files since the last `close`; used there to decide whether to call
     * `cache.getCacheSpace`.
     */
    private var totalCachedBytesRead: Long = 0
    /**
     * While reading upstream, `read` re-runs `openNextSource` once `readPosition` reaches this, so
     * data cached meanwhile can be read from disk. `Long.MAX_VALUE` turns the check off.
     */
    private var checkCachePosition : Long = 0

    init {
        // Example: flags 5 (1 or 4) enables blocking and ignoring unset-length requests, but not
        // ignoring the cache after errors.
        this.blockOnCache = (flags and FLAG_BLOCK_ON_CACHE) != 0
        this.ignoreCacheOnError = (flags and FLAG_IGNORE_CACHE_ON_ERROR) != 0
        this.ignoreCacheForUnsetLength =
            (flags and FLAG_IGNORE_CACHE_FOR_UNSET_LENGTH_REQUESTS) != 0
        this.key = null
        // A null factory falls back to the shared default, which uses the spec key or else its
        // URI.
        this.keyFactory = keyFactory ?: CacheKeyFactory.getDefaultKeyFactory()
        if (upstream != null) {
            this.upstreamDataSource = upstream
            this.cacheWriteDataSource =
                if (cacheWriteSink != null) TeeDataSource(upstream, cacheWriteSink) else null
        } else {
            this.upstreamDataSource = PlaceholderDataSource.instance
            this.cacheWriteDataSource = null
        }
    }

    companion object {
        private const val TAG = "CacheDataSource"
        /**
         * 102400 bytes between cache re-checks while reading upstream.
         */
        private const val CHECK_CACHE_PERIOD = 1024 * 100

        private const val FLAG_BLOCK_ON_CACHE = 1
        private const val FLAG_IGNORE_CACHE_ON_ERROR = 2
        private const val FLAG_IGNORE_CACHE_FOR_UNSET_LENGTH_REQUESTS = 4

        /**
         * The two reasons only feed `currentRequestIgnoreCache`, via any value other than -1.
         */
        private const val CACHE_IGNORED_REASON_ERROR = 0
        private const val CACHE_IGNORED_REASON_UNSET_LENGTH = 1

        private const val LENGTH_UNSET = -1L
        private const val RESULT_END_OF_INPUT = -1
        /**
         * Thrown by `open` when the requested position lies beyond the stored content length.
         */
        private const val ERROR_CODE_INVALID_RANGE = 2008
        private const val UNKNOWN_CONTENT_TYPE = "unknown"
    }

    interface EventListener

    /**
     * Assembles `CacheDataSource` instances from factories; `cache` and the cache read factory
     * must be set before building, or `checkNotNull` throws.
     */
    class Builder : DataSource.DataSourceFactory {

        var cache: Cache? = null
            private set
        private var cacheReadDataSourceFactory: DataSource.DataSourceFactory? = null
        private var cacheWriteDataSinkFactory: DataSink.DataSinkFactory? = null
        var keyFactory: CacheKeyFactory = CacheKeyFactory.getDefaultKeyFactory()
            private set
        private var cacheWriteDisabled: Boolean = false
        private var upstreamDataSourceFactory: DataSource.DataSourceFactory? = null
        private var flags: Int = 0
        private var eventListener: EventListener? = null
        private var dataSpecPredicate: CacheListener? = null

        fun setCache(cache: Cache): Builder {
            this.cache = cache
            return this
        }

        fun setCacheReadDataSourceFactory(factory: DataSource.DataSourceFactory): Builder {
            this.cacheReadDataSourceFactory = factory
            return this
        }

        /**
         * Passing null disables cache writes entirely, including the default `CacheDataSink`
         * fallback.
         */
        fun setCacheWriteDataSinkFactory(factory: DataSink.DataSinkFactory?): Builder {
            this.cacheWriteDataSinkFactory = factory
            cacheWriteDisabled = factory == null
            return this
        }

        fun setKeyFactory(keyFactory: CacheKeyFactory): Builder {
            this.keyFactory = keyFactory
            return this
        }

        fun setUpstreamDataSourceFactory(factory: DataSource.DataSourceFactory): Builder {
            this.upstreamDataSourceFactory = factory
            return this
        }

        /**
         * `createForDataSpec` adds `FLAG_BLOCK_ON_CACHE` for requests this predicate matches.
         */
        fun setDataSpecPredicate(predicate: CacheListener?): Builder {
            this.dataSpecPredicate = predicate
            return this
        }

        /**
         * Without an upstream factory, upstream is null, so the instance uses the placeholder
         * source and gets no write sink.
         */
        fun build(): CacheDataSource {
            val upstream = upstreamDataSourceFactory?.createDataSource()
            return createInternal(upstream, flags)
        }

        /**
         * Example: flags 0 and a matching predicate give effective flags 1, so holes are taken
         * with `startReadWrite`.
         */
        fun createForDataSpec(requestSpec: RequestSpec): CacheDataSource {
            val blockOnCache = dataSpecPredicate?.matches(requestSpec) ?: false
            val effectiveFlags = if (blockOnCache) {
                flags or FLAG_BLOCK_ON_CACHE
            } else {
                flags
            }
            val upstream = upstreamDataSourceFactory?.createDataSource()
            return createInternal(upstream, effectiveFlags)
        }

        /**
         * The sink is null when writes are disabled or there is no upstream; otherwise it comes
         * from the sink factory, or is a default `CacheDataSink` on the same cache.
         */
        private fun createInternal(upstream: DataSource?, flags: Int): CacheDataSource {
            val cacheWriteSink = if (cacheWriteDisabled || upstream == null) null else {
                cacheWriteDataSinkFactory?.createDataSink()
                    ?: CacheDataSink.CacheDataSinkBuilder().setCache(cache!!).build()
            }
            return CacheDataSource(
                checkNotNull(cache),
                upstream,
                checkNotNull(cacheReadDataSourceFactory).createDataSource(),
                cacheWriteSink,
                keyFactory,
                flags,
                eventListener
            )
        }

        /**
         * Factory entry point; same as `build`, without per-request blocking.
         */
        override fun createDataSource(): DataSource {
            return build()
        }

        /**
         * This and the following one-line members are aliases that delegate to the builder methods
         * above.
         */
        fun createUpstream(requestSpec: RequestSpec): CacheDataSource = createForDataSpec(requestSpec)

        fun spanKeyFactory(): CacheKeyFactory = keyFactory

        fun spanCache(): Cache? = cache

        fun setSinkFactory(factory: DataSink.DataSinkFactory?): Builder = setCacheWriteDataSinkFactory(factory)

        fun setKeyCodec(keyFactory: CacheKeyFactory): Builder = setKeyFactory(keyFactory)

        fun setUpstreamFactory(factory: DataSource.DataSourceFactory): Builder = setUpstreamDataSourceFactory(factory)

        fun setCacheReadFactory(factory: DataSource.DataSourceFactory): Builder = setCacheReadDataSourceFactory(factory)

        fun setListener(predicate: CacheListener?): Builder = setDataSpecPredicate(predicate)
    }

    /**
     * Must run before `read`. It fixes the key, position and remaining length for the request,
     * then opens the first source unless nothing is left to read.
     */
    override fun open(dataSpec: DataSpec): Long {
        try {
            if (Logger.isLoggable(LogLevel.DEBUG, TAG)) {
                Logger.d("open $dataSpec", null, TAG)
            }

            // The key is stored in the spec because `openNextSource` and `read` rely on
            // `dataSpec.key` being non-null.
            val requestKey = keyFactory.getCacheKey(dataSpec)
            val spec = dataSpec.buildUpon().setKey(requestKey).build()
            this.currentDataSpec = spec

            // 获取302跳转后的最终location
            this.key = ContentMetadataCodec.getRedirectedUri(cache.getContentMetadata(requestKey)) ?: spec.uri

            this.readPosition = dataSpec.position
            // Both ignore reasons are checked in order, and either one disables cache use for this
            // request only.
            val reason = when {
                ignoreCacheOnError && seenCacheError -> CACHE_IGNORED_REASON_ERROR
                ignoreCacheForUnsetLength
                        && dataSpec.length == LENGTH_UNSET -> CACHE_IGNORED_REASON_UNSET_LENGTH
                else -> -1 // Cache is allowed.
            }
            currentRequestIgnoreCache = reason != -1
            if (currentRequestIgnoreCache) {
                this.bytesRemaining = LENGTH_UNSET
            } else {

                // Example: stored length 1000 and position 300 give 700 remaining; position 1200
                // gives -200 and throws the invalid range error.
                this.bytesRemaining = ContentMetadataCodec.getContentLength(cache.getContentMetadata(requestKey))
                Logger.d("read local ContentMetadata length $bytesRemaining", null, TAG)
                if (this.bytesRemaining != LENGTH_UNSET) {
                    this.bytesRemaining -= dataSpec.position
                    Logger.d("bytesRemaining $bytesRemaining dataSpec.position ${dataSpec.position}", null, TAG)
                    if (this.bytesRemaining < 0) {
                        throw DataSourceException(ERROR_CODE_INVALID_RANGE)
                    }
                }
            }
            // The request length caps the result: 700 cached remaining with a request length of
            // 500 gives 500, and an unknown remaining length takes the request's 500 directly.
            if (dataSpec.length != LENGTH_UNSET) {
                this.bytesRemaining = if (this.bytesRemaining == LENGTH_UNSET) dataSpec.length else min(this.bytesRemaining, dataSpec.length)
            }

            if (Logger.isLoggable(LogLevel.DEBUG, TAG)) {
                Logger.d("openNextSource $bytesRemaining", null, TAG)
            }
            // With zero remaining, no source is opened and the first `read` reports end of input.
            if (this.bytesRemaining > 0 || this.bytesRemaining == LENGTH_UNSET) {
                openNextSource(spec, false)
            }

            if (Logger.isLoggable(LogLevel.DEBUG, TAG)) {
                Logger.d("open bytesRemaining $bytesRemaining", null, TAG)
            }
            return bytesRemaining
        }catch (throwable: Throwable) {
            handleException(throwable)
            throw throwable
        }
    }

    /**
     * Chooses the source for the span at `readPosition`. When `closeCurrentSource` is true it
     * first swaps out the current source, unless that source is upstream and would stay upstream.
     */
    private fun openNextSource(dataSpec: DataSpec, closeCurrentSource: Boolean) {
        val cacheKey = dataSpec.key!!
        var nextSpan: CacheSpan? = null
        if (!currentRequestIgnoreCache) {
            // A null span, or the cache being ignored, means reading straight from upstream with
            // the full remaining range.
            nextSpan = if (blockOnCache) {
                if (Logger.isLoggable(LogLevel.DEBUG, TAG)) {
                    Logger.d("startReadWrite", null, TAG)
                }
                cache.startReadWrite(cacheKey, readPosition, bytesRemaining)
            } else {
                cache.startReadOnly(cacheKey, readPosition, bytesRemaining)
            }
        }

        val nextDataSource: DataSource
        val nextDataSpec: DataSpec
        if (nextSpan == null) {
            nextDataSource = upstreamDataSource
            nextDataSpec = dataSpec.buildUpon().setPosition(readPosition).setLength(bytesRemaining).build()
            if (Logger.isLoggable(LogLevel.DEBUG, TAG)) {
                Logger.d("next span null $nextDataSpec $nextDataSource", null, TAG)
            }

        } else if (nextSpan.isCached) {
            // Example: a cached span at 1000 of length 500 with `readPosition` 1200 gives file
            // offset 200 and length 300, further capped by `bytesRemaining`.
            val fileToRead = nextSpan.file!!.absolutePath
            val filePosition = nextSpan.position
            var fileOffset = readPosition - filePosition
            var length = nextSpan.length - fileOffset
            if (bytesRemaining != LENGTH_UNSET) {
                length = min(length, bytesRemaining)
            }
            // `setUriPositionOffset` keeps the span's start, so the file-relative position can be
            // mapped back to the resource.
            nextDataSpec = dataSpec
                .buildUpon()
                .setUri(fileToRead)
                .setUriPositionOffset(filePosition)
                .setPosition(fileOffset)
                .setLength(length)
                .build()
            nextDataSource = cacheReadDataSource
            if (Logger.isLoggable(LogLevel.DEBUG, TAG)) {
                Logger.d("next span isCached $nextDataSpec $nextDataSource", null, TAG)
            }
        } else {
            var length: Long
            // An open-ended hole has no fixed end, so the whole remaining range is requested.
            if (nextSpan.isOpenEnded) {
                length = bytesRemaining
            } else {
                length = nextSpan.length
                if (bytesRemaining != LENGTH_UNSET) {
                    length = min(length, bytesRemaining)
                }
            }
            nextDataSpec = dataSpec.buildUpon().setPosition(readPosition).setLength(length).build()
            // Without a write path the hole cannot be filled, so its lock is released at once and
            // the bytes come from upstream uncached.
            val tempDataSource = cacheWriteDataSource
            if (tempDataSource != null) {
                nextDataSource = tempDataSource
            } else {
                nextDataSource = upstreamDataSource
                cache.releaseHoleSpan(nextSpan, "cacheWriteDataSourcenull")
                nextSpan = null
            }

            if (Logger.isLoggable(LogLevel.DEBUG, TAG)) {
                Logger.d("next span not cache $nextSpan", null, TAG)
            }
        }

        // Example: opening upstream at `readPosition` 0 sets the check at 102400; reading from the
        // cache or the tee disables it.
        checkCachePosition = if (currentRequestIgnoreCache || nextDataSource !== upstreamDataSource) {
            Long.MAX_VALUE
        } else {
            readPosition + CHECK_CACHE_PERIOD
        }


        // The periodic check passes true. If upstream is still the choice, the open upstream
        // connection is kept and only the check position moves on.
        if (closeCurrentSource) {
            TraceUtil.trace(isReadingFromUpstream())
            if (nextDataSource === upstreamDataSource) {
                return
            }
            try {
                closeCurrentSource()
            } catch (throwable: Throwable) {
                // Only non-upstream choices reach here, so `nextSpan` is non-null; a locked hole
                // must not leak when closing the old source fails.
                if (nextSpan!!.isHoleSpan) {
                    cache.releaseHoleSpan(nextSpan, "closeCurrentSourceThrowable")
                }
                throw throwable
            }
        }

        // Locked before opening, so a failed open is still released by the next
        // `closeCurrentSource`.
        if (nextSpan != null && nextSpan.isHoleSpan) {
            this.lockedHoleSpan = nextSpan
        }
        currentDataSource = nextDataSource
        this.nextDataSpec = nextDataSpec
        this.currentDataSourceBytesRead = 0
        if (Logger.isLoggable(LogLevel.INFO, TAG)) {
            Logger.i("next span read stream $nextDataSpec $nextDataSource ${isReadingFromCache()}", null, TAG)
        }
        try {
            // The returned length is the source's own count for `nextDataSpec`, which may differ
            // from the requested one.
            val length = nextDataSource.open(nextDataSpec)
            Logger.i("read span $length", null, TAG)
            val mutations = ContentMetadataMutations()
            Logger.d("open next span length info ${nextDataSpec.length} $length", null, TAG)
            // Example: an unknown request length, `readPosition` 200 and a reported 800 give 800
            // remaining and a stored content length of 1000.
            if (nextDataSpec.length == LENGTH_UNSET && length != LENGTH_UNSET) {
                this.bytesRemaining = length
                ContentMetadataMutations.setContentLength(mutations, readPosition + bytesRemaining)
            }
            // A redirect is recorded only when the source URI differs from the requested one;
            // otherwise the stored redirect is cleared with null.
            if (isNotReadingFromCache()) {
                this.key = nextDataSource.uri
                val isRedirect = dataSpec.uri != this.key
                ContentMetadataMutations.setRedirectedUri(mutations, if (isRedirect) this.key else null)
            }
            if (isNotReadingFromCache() && nextDataSource is SourceInfo) {
                val contentType: String = nextDataSource.contentType
                val length: Long = nextDataSource.length
                ContentMetadataMutations.setContentType(mutations, contentType)
                ContentMetadataMutations.setTotalLength(mutations, length)
                Logger.d("set ContentMetadataMutations contentType $contentType totalLength $length", null, TAG)
            }
            // Metadata is written only through the tee path, since only then is this resource
            // being cached.
            if (isWritingToCache()) {
                cache.applyContentMetadataMutations(cacheKey, mutations)
            }
        } catch (e: Exception) {
            // HTTP 416 means the requested range is not satisfiable, so the stored resource is
            // removed as inconsistent before rethrowing.
            if (e is HttpResponseException
                && e.responseCode == 416
            ) {
                cache.removeResource(cacheKey)
            }
            throw e
        }
    }

    private fun isWritingToCache(): Boolean {
        return currentDataSource === cacheWriteDataSource
    }

    private fun isNotReadingFromCache(): Boolean {
        return !isReadingFromCache()
    }

    /**
     * The `finally` block clears the source and releases any locked hole even when `close` throws,
     * so spans are never left locked.
     */
    private fun closeCurrentSource() {
        if (currentDataSource == null) {
            return
        }
        try {
            currentDataSource!!.close()
        } finally {
            nextDataSpec = null
            if (currentDataSource != null) {
                currentDataSource = null
            }
            val temp = lockedHoleSpan
            if (temp != null) {
                cache.releaseHoleSpan(temp, "closeCurrentSource")
                lockedHoleSpan = null
            } else {
                Logger.i("closeCurrentSource not hole span", null, TAG)
            }
        }
    }


    private fun isReadingFromUpstream(): Boolean {
        return currentDataSource === upstreamDataSource
    }

    /**
     * Any failure while reading a cache file, or a cache exception from any source, marks the
     * cache as failed.
     */
    private fun handleException(e: Throwable) {
        if (isReadingFromCache() || e is com.norvitix.lib.cache.impl.Cache.CacheException) {
            seenCacheError = true
        }
    }

    private fun isReadingFromCache(): Boolean {
        return currentDataSource === cacheReadDataSource
    }

    override fun getUri(): String? {
        return key
    }

    /**
     * Resets request state before closing the source, so a failed close still leaves the instance
     * ready for a new `open`.
     */
    override fun close() {
        key = null
        currentDataSpec = null
        readPosition = 0
        if (listener != null && totalCachedBytesRead > 0) {
            cache.getCacheSpace()
            totalCachedBytesRead = 0
        }
        try {
            closeCurrentSource()
        } catch (e: Throwable) {
            handleException(e)
            throw e
        }
    }

    /**
     * Reads from the current source and advances counters. When a source ends, it either finishes
     * the request or opens the next span and retries recursively.
     */
    override fun read(buffer: ByteArray, offset: Int, readLength: Int): Int {
        if (readLength == 0) {
            return 0
        }
        if (bytesRemaining == 0L) {
            return RESULT_END_OF_INPUT
        }
        try {
            // Only set to a reachable value while reading upstream, so this re-check runs at most
            // once per 102400 bytes of upstream data.
            if (readPosition >= checkCachePosition) {
                openNextSource(currentDataSpec!!, true)
            }
            var bytesRead = currentDataSource!!.read(buffer, offset, readLength)
            if (bytesRead != RESULT_END_OF_INPUT) {
                // Counts cache-file bytes only, for the space check in `close`.
                if (isReadingFromCache()) {
                    totalCachedBytesRead += bytesRead.toLong()
                }
                readPosition += bytesRead.toLong()
                currentDataSourceBytesRead += bytesRead.toLong()
                if (bytesRemaining != LENGTH_UNSET) {
                    bytesRemaining -= bytesRead.toLong()
                }
            } else {
                // A non-cache source that ended before its expected length, or had no known
                // length, is taken as the real end of the resource. While writing, `readPosition`
                // is then stored as the content length.
                if (isNotReadingFromCache() && (nextDataSpec!!.length == LENGTH_UNSET
                            || currentDataSourceBytesRead < nextDataSpec!!.length)
                ) {
                    val key = currentDataSpec!!.key!!
                    bytesRemaining = 0
                    if (isWritingToCache()) {
                        val mutations = ContentMetadataMutations()
                        ContentMetadataMutations.setContentLength(mutations, readPosition)
                        cache.applyContentMetadataMutations(key, mutations)
                    }
                    return bytesRead
                }
                // A cached span or a bounded fetch finished with data still expected, so the next
                // span is opened and the read is retried against it.
                if (bytesRemaining > 0 || bytesRemaining == LENGTH_UNSET) {
                    closeCurrentSource()
                    openNextSource(currentDataSpec!!, false)
                    return read(buffer, offset, readLength)
                }
            }
            return bytesRead
        } catch (throwable: Throwable) {
            if (Logger.isLoggable(LogLevel.ERROR, TAG)) {
                Logger.e("cache read exception ${throwable.message}", throwable, TAG)
            }
            handleException(throwable)
            throwable.printStackTrace()
            throw throwable
        }
    }

    /**
     * While reading a cache file, the type comes from cache metadata under the spec key; otherwise
     * from the source if it implements `SourceInfo`, else "unknown".
     */
    override fun getContentType(): String {
        if (currentDataSource == null) {
            Logger.d("currentDataSource null return content type null")
            return UNKNOWN_CONTENT_TYPE
        }
        return if (isReadingFromCache() && nextDataSpec != null) {
            cache.getContentType(nextDataSpec!!.key!!)
        } else {
            if (currentDataSource is SourceInfo) {
                return (currentDataSource as SourceInfo).contentType
            } else {
                Logger.e("ERROR get getContentType $currentDataSource", null, TAG)
                return UNKNOWN_CONTENT_TYPE
            }
        }
    }

    /**
     * Resolved the same way as the content type, but from the stored content length, with
     * `LENGTH_UNSET` when no source is open or it has no length info.
     */
    override fun getLength(): Long {
        if (currentDataSource == null) {
            return LENGTH_UNSET
        }
        return if (isReadingFromCache() && nextDataSpec != null) {
            cache.getContentLength(nextDataSpec!!.key!!)
        } else {
            if (currentDataSource is SourceInfo) {
                (currentDataSource as SourceInfo).length
            } else {
                Logger.e("ERROR get getTotalLength $currentDataSource", null, TAG)
                LENGTH_UNSET
            }
        }
    }
}

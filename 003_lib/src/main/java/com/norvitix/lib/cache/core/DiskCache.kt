/*
 * Assembles a DiskCache around a FragmentRequestProxyProcessor, which it hands to BaseCache.
 * Builder collects the settings, fills in a default quota and key factory in build(), and passes
 * everything to create(). create() makes sure the directory exists and builds a CacheIndex over
 * it. It also builds a FileCache in the journal directory, backed by two database indexes that
 * share one ConnectionProvider. A CacheDataSource.Builder is then set up to write misses through a
 * fragmenting sink and read hits from files, and it goes to the processor unbuilt, together with
 * the FileCache and the CacheIndex.
 */
package com.norvitix.lib.cache.core

import com.norvitix.lib.cache.file.UrlRewriter
import com.norvitix.lib.cache.index.CacheIndex
import com.norvitix.lib.cache.source.Cache
import com.norvitix.lib.cache.source.CacheDataSink.CacheDataSinkBuilder
import com.norvitix.lib.cache.source.CacheDataSource
import com.norvitix.lib.cache.source.CacheKeyFactory
import com.norvitix.lib.cache.source.DatabaseContentIndex
import com.norvitix.lib.cache.source.DatabaseFileIndex
import com.norvitix.lib.cache.source.FileCache
import com.norvitix.lib.cache.source.FragmentRequestProxyProcessor
import com.norvitix.lib.cache.source.Quota
import com.norvitix.lib.cache.source.RequestListener
import com.norvitix.lib.cache.source.SizeQuota
import com.norvitix.lib.cache.source.base.DataSink.DataSinkFactory
import com.norvitix.lib.cache.source.base.DataSource.DataSourceFactory
import com.norvitix.lib.cache.source.base.FileDataSource.FileDataSourceFactory
import com.norvitix.lib.cache.source.sqlite.ConnectionProvider
import com.norvitix.lib.cache.util.Verifier
import com.norvitix.lib.kmp.file.createFile
import kotlin.coroutines.EmptyCoroutineContext
import okio.FileSystem
import okio.Path.Companion.toPath

class DiskCache(source: CacheSource): BaseCache(source) {

    /**
     * Holds one fragment size and makes sink factories bound to a given cache, so every sink made
     * in create() writes fragments of the same size.
     */
    class FragmentSizer(private val fragmentSize: Long) {

        fun createFragmenter(
            cache: Cache
        ): DataSinkFactory {
            // Each call makes a fresh CacheDataSinkBuilder and returns the configured builder as
            // the DataSinkFactory, so separate calls share no builder state.
            return CacheDataSinkBuilder()
                .setCache(cache)
                .setFragmentSize(fragmentSize)
        }
    }

    class Builder {

        /**
         * Defaults to 2 * 1024 * 1024 = 2,097,152 bytes when setFragmentSize is never called.
         */
        private var fragmentSize = 2 * 1024 * 1024L
        /**
         * Stays null until build(), which replaces null with a 1 GiB SizeQuota.
         */
        private var quota: Quota? = null
        /**
         * Directory handed to FileCache; build() requires it.
         */
        private var journalDir: String? = null
        private var upstreamFactory: DataSourceFactory? = null
        private var verifier: Verifier? = null
        private var connectionProvider: ConnectionProvider? = null
        /**
         * When this is null, build() uses CacheKeyFactory.getDefaultKeyFactory() instead.
         */
        private var dispatcher: CacheKeyFactory? = null
        private var urlKeyFactory: UrlRewriter? = null
        /**
         * Passed as the data spec predicate of the CacheDataSource builder, and it may stay null.
         */
        private var listener: CacheListener? = null
        /**
         * Root directory for CacheIndex; create() makes it when it does not exist.
         */
        private var directory: String? = null
        private var maxSize: Long? = null
        private var options: RequestListener? = null

        fun setJournalDir(journalDir: String): Builder {
            this.journalDir = journalDir
            return this
        }

        fun setFragmentSize(fragmentSize: Long): Builder {
            this.fragmentSize = fragmentSize
            return this
        }

        fun setQuota(quota: Quota): Builder {
            this.quota = quota
            return this
        }

        /**
         * Stores the upstream DataSourceFactory that supplies the bytes the cache does not yet
         * hold.
         */
        fun setKeyMapper(upstreamFactory: DataSourceFactory): Builder {
            this.upstreamFactory = upstreamFactory
            return this
        }

        fun setVerifier(verifier: Verifier): Builder {
            this.verifier = verifier
            return this
        }

        /**
         * The provider stored here backs both DatabaseContentIndex and DatabaseFileIndex in
         * create().
         */
        fun setEvictionPolicy(connectionProvider: ConnectionProvider): Builder {
            this.connectionProvider = connectionProvider
            return this
        }

        fun setDispatcher(dispatcher: CacheKeyFactory): Builder {
            this.dispatcher = dispatcher
            return this
        }

        /**
         * Stores the UrlRewriter that is given to FragmentRequestProxyProcessor.
         */
        fun setTimer(urlKeyFactory: UrlRewriter): Builder {
            this.urlKeyFactory = urlKeyFactory
            return this
        }

        fun setDirectory(directory: String): Builder {
            this.directory = directory
            return this
        }

        /**
         * Byte limit passed to CacheIndex.
         */
        fun setMaxSize(maxSize: Long): Builder {
            this.maxSize = maxSize
            return this
        }

        fun setListener(listener: CacheListener): Builder {
            this.listener = listener
            return this
        }

        /**
         * The directory, maxSize, urlKeyFactory, journalDir, upstreamFactory, verifier and connectionProvider must
         * all be set, or checkNotNull throws IllegalStateException. The quota and key factory fall
         * back to defaults, and the listener may stay null.
         */
        fun build(): DiskCache {
            // The default is written back into the field, so later build() calls on the same
            // Builder reuse one SizeQuota of 1024 * 1024 * 1024 = 1,073,741,824 bytes.
            if (quota == null) {
                quota = SizeQuota(1024 * 1024 * 1024L)
            }
            // Unlike quota, the default key factory is not stored, so dispatcher stays null after
            // build().
            val keyFactory = if (dispatcher == null)   {
                CacheKeyFactory.getDefaultKeyFactory()
            } else dispatcher!!
            return create(
                checkNotNull(this.directory),
                checkNotNull(this.maxSize),
                checkNotNull(this.urlKeyFactory) ,
                checkNotNull(this.journalDir),
                this.fragmentSize,
                checkNotNull(quota),
                checkNotNull(upstreamFactory),
                checkNotNull(verifier),
                checkNotNull(connectionProvider),
                listener,
                keyFactory,
                this.options
            )
        }
    }

    companion object {

        fun create(
            directory: String,
            maxSize: Long,
            urlKeyFactory: UrlRewriter,
            journalDir: String,
            fragmentSize: Long,
            quota: Quota,
            upstreamFactory: DataSourceFactory,
            verifier: Verifier,
            connectionProvider: ConnectionProvider,
            listener: CacheListener?,
            keyFactory: CacheKeyFactory,
            options: RequestListener?
        ): DiskCache {
            // takeIf yields null when the path already exists, so mkdirs runs only for a missing
            // directory, and it runs before CacheIndex is built on that path.
            val createDirectory = createFile(directory).takeIf { !it.exists() }
            createDirectory?.mkdirs()
            val cacheIndex = CacheIndex(FileSystem.SYSTEM, directory.toPath(), EmptyCoroutineContext, maxSize, 1, 2)
            val fragmentSizer = FragmentSizer(fragmentSize)
            // The index and the file store share one connectionProvider instance, so both keep their
            // tables in the same database.
            val index = DatabaseContentIndex(connectionProvider)
            val fileStore = DatabaseFileIndex(connectionProvider)
            // FileCache lives in journalDir, apart from the CacheIndex directory, and applies the
            // quota.
            val fileSource = FileCache(createFile(journalDir), quota, index, fileStore)
            // On a miss, bytes come from upstreamFactory and are written through the fragmenter into
            // fileSource. Hits are read back with FileDataSource.
            val cacheBuilder = CacheDataSource.Builder()
                .setCache(fileSource)
                .setCacheWriteDataSinkFactory(fragmentSizer.createFragmenter(fileSource))
                .setKeyFactory(keyFactory)
                .setUpstreamDataSourceFactory(upstreamFactory)
                .setCacheReadDataSourceFactory(FileDataSourceFactory())
            cacheBuilder.setDataSpecPredicate(listener)
            // The processor gets the builder, not a built CacheDataSource, along with the same
            // fileSource that the builder reads and writes.
            return DiskCache(FragmentRequestProxyProcessor(fileSource, urlKeyFactory, cacheIndex, cacheBuilder, options))
        }
    }
}

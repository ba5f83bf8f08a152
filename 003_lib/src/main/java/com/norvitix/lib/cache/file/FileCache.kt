/*
 * Assembles a FileCache from a database-backed content and metadata index, a directory cache
 * store, an on-disk SpanIndex and a caching data source builder. Builder only stores settings. Its
 * build fills in defaults for the storage policy, fragment size and key codec, requires the rest,
 * and passes everything to create. create makes the index directory and builds one
 * DirectoryCacheStore that serves both cache reads and, through FragmentStrategy, fragment writes.
 * It then hands everything to DefaultCacheProvider, which becomes this cache's provider.
 */
package com.norvitix.lib.cache.file

import com.norvitix.lib.cache.disk.lru.SpanIndex
import com.norvitix.lib.cache.source.CacheStore
import com.norvitix.lib.cache.source.CachingSink
import com.norvitix.lib.cache.source.CachingSource
import com.norvitix.lib.cache.source.ContentIndex
import com.norvitix.lib.cache.source.DefaultCacheProvider
import com.norvitix.lib.cache.source.DirectoryCacheStore
import com.norvitix.lib.cache.source.KeyCodec
import com.norvitix.lib.cache.source.MaxSizeStoragePolicy
import com.norvitix.lib.cache.source.MetadataIndex
import com.norvitix.lib.cache.source.StoragePolicy
import com.norvitix.lib.cache.source.TransferSink
import com.norvitix.lib.cache.source.database.DatabaseProvider
import com.norvitix.lib.cache.source.base.DataSink
import com.norvitix.lib.cache.source.base.DataSource
import com.norvitix.lib.cache.source.base.FileDataSource
import com.norvitix.lib.cache.util.CancelToken
import com.norvitix.lib.kmp.file.createFile
import kotlin.coroutines.EmptyCoroutineContext
import okio.FileSystem
import okio.Path.Companion.toPath

class FileCache(provider: CacheProvider) : BaseCache(provider) {

    companion object {
        /**
         * Steps run in order: the index directory must exist before its path goes to SpanIndex,
         * and cacheStore must exist before the sink factory and the builder that share it.
         */
        private fun create(
            indexDir: String,
            maxSize: Long,
            fileSource: FileSource,
            cacheDir: String,
            chunkSize: Long,
            storage: StoragePolicy,
            evictionPolicy: DataSource.Factory,
            keyGenerator: CancelToken,
            databaseProvider: DatabaseProvider,
            listener: CacheListener?,
            codec: KeyCodec,
            sink: TransferSink?
        ): FileCache {
            // mkdirs also creates any missing parent directories, and an existing directory is
            // left as it is.
            val fileA = createFile(indexDir)
            if (!fileA.exists()) {
                fileA.mkdirs()
            }
            val directory = indexDir.toPath()
            val cache = SpanIndex(
                FileSystem.SYSTEM, directory, EmptyCoroutineContext, maxSize, 1, 2
            )
            // chunkSize becomes the fragment size of every sink this strategy creates, which is
            // 2,097,152 bytes by default.
            val strategy = FragmentStrategy(chunkSize)
            // Both indexes are built on the same databaseProvider, the value given through
            // setDigest.
            val contentIndex = ContentIndex(databaseProvider)
            val metadataIndex = MetadataIndex(databaseProvider)
            val cacheStore = DirectoryCacheStore(
                createFile(cacheDir),
                storage,
                contentIndex,
                metadataIndex)
            // The sink factory and the cache store are the same cacheStore, so written fragments
            // are what cache reads find.
            val builder = CachingSource.Builder()
                .setCache(cacheStore)
                .setSinkFactory(strategy.create(cacheStore))
                .setKeyCodec(codec)
                .setUpstreamFactory(evictionPolicy)
                .setCacheReadFactory(FileDataSource.Factory())
            // listener may be null; it is passed on unchanged.
            builder.setListener(listener)
            // The builder is passed unbuilt, together with the store, fileSource, the SpanIndex
            // and the optional sink.
            val source = DefaultCacheProvider(cacheStore, fileSource, cache, builder, sink)
            return FileCache(source)
        }
    }

    /**
     * Each create call returns a new CachingSink.Factory bound to the given store and to this
     * fixed fragment size.
     */
    class FragmentStrategy(private val fragmentSize: Long) {
        fun create(source: CacheStore): DataSink.Factory {
            return CachingSink.Factory().setCache(source).setFragmentSize(this.fragmentSize)
        }
    }

    /**
     * Setters only store a value and return this builder for chaining; nothing is checked until
     * build.
     */
    class Builder {

        private var maxSize: Long? = null
        private var fileName: String? = null
        private var fileSource: FileSource? = null
        private var cacheDir: String? = null
        /**
         * 2L * 1024 * 1024 = 2,097,152 bytes, used when setChunkSize is never called; the Long
         * literal keeps the product in Long arithmetic.
         */
        private var chunkSize: Long = 2L * 1024 * 1024
        private var storage: StoragePolicy? = null
        private var evictionPolicy: DataSource.Factory? = null
        private var keyGenerator: CancelToken? = null
        private var digest: DatabaseProvider? = null
        private var listener: CacheListener? = null

        private var sink: TransferSink? = null

        private var codec: KeyCodec? = null

        /**
         * build uses this value as the index directory path for SpanIndex.
         */
        fun setFileName(fileName: String): Builder {
            this.fileName = fileName
            return this
        }

        fun setFileSource(fileSource: FileSource): Builder {
            this.fileSource = fileSource
            return this
        }

        fun setCacheDir(cacheDir: String): Builder {
            this.cacheDir = cacheDir
            return this
        }

        fun setMaxSize(maxSize: Long): Builder {
            this.maxSize = maxSize
            return this
        }

        fun setChunkSize(chunkSize: Long): Builder {
            this.chunkSize = chunkSize
            return this
        }

        fun setStorage(storage: StoragePolicy): Builder {
            this.storage = storage
            return this
        }

        /**
         * The factory set here becomes the upstream factory of the caching source.
         */
        fun setEvictionPolicy(evictionPolicy: DataSource.Factory): Builder {
            this.evictionPolicy = evictionPolicy
            return this
        }

        fun setCodec(codec: KeyCodec): Builder {
            this.codec = codec
            return this
        }

        fun setKeyGenerator(keyGenerator: CancelToken): Builder {
            this.keyGenerator = keyGenerator
            return this
        }

        fun setDigest(digest: DatabaseProvider): Builder {
            this.digest = digest
            return this
        }

        fun setListener(listener: CacheListener): Builder {
            this.listener = listener
            return this
        }

        /**
         * A missing storage is replaced by a MaxSizeStoragePolicy of 1024^3 = 1,073,741,824 bytes
         * and written back to the field, so a second build reuses it. fileName, maxSize,
         * fileSource, cacheDir, evictionPolicy, keyGenerator and digest must be set, or Kotlin's
         * checkNotNull throws IllegalStateException. codec falls back to KeyCodec.defaultCodec(),
         * and listener and sink may stay null.
         */
        fun build(): FileCache {
            if (storage == null) {
                storage = MaxSizeStoragePolicy(1024L * 1024 * 1024)
            }
            return create(
                checkNotNull(fileName),
                checkNotNull(maxSize),
                checkNotNull(fileSource),
                checkNotNull(cacheDir),
                chunkSize,
                checkNotNull(storage),
                checkNotNull(evictionPolicy),
                checkNotNull(keyGenerator),
                checkNotNull(digest),
                listener,
                codec ?: KeyCodec.defaultCodec(),
                sink)
        }
    }
}

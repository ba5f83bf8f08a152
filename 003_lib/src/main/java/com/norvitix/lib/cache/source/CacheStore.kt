/*
 * Maps the names FileCache uses onto this package's classes. Factory functions let the builder
 * read like constructor calls. DirectoryCacheStore builds a FileCache over a directory, a quota
 * and the two indexes. ContentIndex and MetadataIndex each build a database-backed index from a
 * DatabaseProvider.
 */
package com.norvitix.lib.cache.source

import com.norvitix.lib.cache.impl.FileIndex
import com.norvitix.lib.kmp.file.KFile

/*
 * The names cache.file.FileCache (a twin of DiskCache) gives the classes of this package.
 */

typealias CacheStore = Cache

typealias KeyCodec = CacheKeyFactory

typealias DefaultCacheProvider = FragmentRequestProxyProcessor

typealias MaxSizeStoragePolicy = SizeQuota

typealias StoragePolicy = Quota

typealias TransferSink = RequestListener

object CachingSink {
    typealias Factory = CacheDataSink.CacheDataSinkBuilder
}

object CachingSource {
    typealias Builder = CacheDataSource.Builder
}

/**
 * The arguments go to FileCache in the same order.
 */
fun DirectoryCacheStore(dir: KFile, storage: StoragePolicy, contentIndex: com.norvitix.lib.cache.impl.ContentIndex, metadataIndex: FileIndex): CacheStore =
    FileCache(dir, storage, contentIndex, metadataIndex)

/**
 * FileCache.create passes the same provider here and to MetadataIndex, so both tables are reached
 * through one connection provider.
 */
fun ContentIndex(provider: com.norvitix.lib.cache.source.database.DatabaseProvider) = DatabaseContentIndex(provider)

fun MetadataIndex(provider: com.norvitix.lib.cache.source.database.DatabaseProvider) = DatabaseFileIndex(provider)

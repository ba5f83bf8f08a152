package com.norvitix.lib.cache.source

import com.norvitix.lib.cache.impl.ContentIndex
import com.norvitix.lib.cache.impl.FileIndex
import com.norvitix.lib.cache.impl.SimpleCache
import com.norvitix.lib.io.CacheFileFactory
import com.norvitix.lib.kmp.file.KFile

/**
 * The span cache in dir: 001's SimpleCache, one per folder per process.
 */
fun FileCache(dir: KFile, quota: Quota, index: ContentIndex, fileStore: FileIndex): Cache =
    SimpleCache(CacheFileFactory.create(dir.getAbsolutePath()), quota, index, fileStore)

package com.norvitix.lib.cache.util

/**
 * SqliteUtil.tableExists is ByteRanges.tableExists.
 */
typealias SqliteUtil = ByteRanges

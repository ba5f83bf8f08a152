package com.norvitix.lib.cache.source.base

/**
 * Extra metadata a DataSource may also implement. Callers test for it with is or as?.
 */
interface SourceInfo {

    /**
     * Returns the length of the source content to read from, or -1 if unknown.
     */
    fun getLength(): Long

    /**
     * Returns the MIME type of the source content to read from, or "unknown" if unknown.
     */
    fun getContentType(): String
}

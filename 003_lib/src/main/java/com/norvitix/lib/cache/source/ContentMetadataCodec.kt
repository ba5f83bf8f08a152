package com.norvitix.lib.cache.source

import com.norvitix.lib.cache.impl.ContentMetadata

/**
 * Reads the values CacheDataSource stores for a key.
 */
object ContentMetadataCodec {
    fun getRedirectedUri(metadata: ContentMetadata): String? = metadata.getString(ContentMetadata.KEY_REDIRECTED_URI, null)

    /** The end of the content, -1 while unknown. */
    fun getContentLength(metadata: ContentMetadata): Long = ContentMetadata.lengthOf(metadata)
}

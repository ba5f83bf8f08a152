package com.norvitix.lib.cache.impl

import java.nio.ByteBuffer

/**
 * Metadata of a key, each value raw bytes: UTF-8 for text, 8 bytes for a Long. Mutations give
 * a new instance.
 */
class ContentMetadata(private val values: Map<String, ByteArray> = emptyMap()) {

    fun entries(): Map<String, ByteArray> = values

    fun getString(name: String, defaultValue: String?): String? {
        return values[name]?.decodeToString() ?: defaultValue
    }

    fun getLong(name: String, defaultValue: Long): Long {
        return values[name]?.let { ByteBuffer.wrap(it).long } ?: defaultValue
    }

    fun withMutations(mutations: ContentMetadataMutations): ContentMetadata {
        return ContentMetadata(mutations.applyTo(values))
    }

    companion object {
        /** Bytes written for the key so far, as set by writers. */
        const val KEY_CONTENT_LENGTH = "content-length"
        /** Length of the whole resource. */
        const val KEY_TOTAL_LENGTH = "total-length"
        const val KEY_CONTENT_TYPE = "content-type"
        const val KEY_REDIRECTED_URI = "redirected-uri"

        val EMPTY = ContentMetadata()

        fun lengthOf(metadata: ContentMetadata): Long = metadata.getLong(KEY_CONTENT_LENGTH, -1)

        fun totalLengthOf(metadata: ContentMetadata): Long = metadata.getLong(KEY_TOTAL_LENGTH, -1)

        fun mimeTypeOf(metadata: ContentMetadata): String? = metadata.getString(KEY_CONTENT_TYPE, null)
    }
}

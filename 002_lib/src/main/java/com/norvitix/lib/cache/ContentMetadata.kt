package com.norvitix.lib.cache

/**
 * Metadata kept per cache key. Writers set the keys below through [ContentMetadataMutations].
 */
interface ContentMetadata {

    fun getString(key: String, defaultValue: String?): String?

    fun getLong(key: String, defaultValue: Long): Long

    companion object {
        /** Length of the content the spans of a key belong to; a span must end within it. */
        const val KEY_CONTENT_LENGTH = "content_length"
        /** Full length of the resource, as the upstream reported it. */
        const val KEY_TOTAL_LENGTH = "total_length"
        const val KEY_CONTENT_TYPE = "content_type"

        /** -1 when unknown. */
        fun getContentLength(m: ContentMetadata): Long = m.getLong(KEY_CONTENT_LENGTH, -1L)

        /** -1 when unknown. */
        fun getTotalLength(m: ContentMetadata): Long = m.getLong(KEY_TOTAL_LENGTH, -1L)

        fun getContentType(m: ContentMetadata): String? = m.getString(KEY_CONTENT_TYPE, null)
    }
}

interface KeyValueStore : ContentMetadata

/**
 * Edits to apply to a [BinaryMap]: keys to remove, then values to set (String, Long or ByteArray).
 */
class ContentMetadataMutations {

    private val removed = ArrayList<String>()
    private val edited = HashMap<String, Any>()

    fun set(key: String, value: String): ContentMetadataMutations = put(key, value)

    fun set(key: String, value: Long): ContentMetadataMutations = put(key, value)

    fun set(key: String, value: ByteArray): ContentMetadataMutations = put(key, value)

    fun remove(key: String): ContentMetadataMutations {
        edited.remove(key)
        removed.add(key)
        return this
    }

    fun removedKeys(): Iterable<String> = removed

    fun editedValues(): Map<String, Any> = edited

    private fun put(key: String, value: Any): ContentMetadataMutations {
        removed.remove(key)
        edited[key] = value
        return this
    }
}

typealias EditSet = ContentMetadataMutations

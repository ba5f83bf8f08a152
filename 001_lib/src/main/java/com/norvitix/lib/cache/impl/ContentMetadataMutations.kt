/*
 * Collects metadata edits to apply later. set and remove record them and return this for chaining,
 * and applyTo builds the new map that ContentMetadata.withMutations uses. A set on a name cancels
 * an earlier remove of it, and a remove cancels an earlier set, so only the last call per name
 * counts.
 */
package com.norvitix.lib.cache.impl

import java.nio.ByteBuffer

/**
 * Values to set and names to remove in a key's metadata.
 */
class ContentMetadataMutations {

    private val edited = HashMap<String, ByteArray>()
    private val removed = HashSet<String>()

    fun set(name: String, value: String): ContentMetadataMutations = put(name, value.encodeToByteArray())

    fun set(name: String, value: Long): ContentMetadataMutations {
        // Stored as 8 big-endian bytes, the form ContentMetadata.getLong reads back through
        // ByteBuffer.
        return put(name, ByteBuffer.allocate(Long.SIZE_BYTES).putLong(value).array())
    }

    fun remove(name: String): ContentMetadataMutations {
        edited.remove(name)
        removed.add(name)
        return this
    }

    private fun put(name: String, value: ByteArray): ContentMetadataMutations {
        removed.remove(name)
        edited[name] = value
        return this
    }

    internal fun applyTo(values: Map<String, ByteArray>): Map<String, ByteArray> {
        // Copies the input so the caller's map stays unchanged; for example, {a, b} with remove(a)
        // and set(c) gives {b, c}.
        return HashMap(values).apply {
            keys.removeAll(removed)
            putAll(edited)
        }
    }

    companion object {
        fun setContentLength(mutations: ContentMetadataMutations, length: Long) {
            mutations.set(ContentMetadata.KEY_CONTENT_LENGTH, length)
        }

        /**
         * A null uri removes the entry.
         */
        fun setRedirectedUri(mutations: ContentMetadataMutations, uri: String?) {
            if (uri == null) {
                mutations.remove(ContentMetadata.KEY_REDIRECTED_URI)
            } else {
                mutations.set(ContentMetadata.KEY_REDIRECTED_URI, uri)
            }
        }

        fun setContentType(mutations: ContentMetadataMutations, mimeType: String) {
            mutations.set(ContentMetadata.KEY_CONTENT_TYPE, mimeType)
        }

        fun setTotalLength(mutations: ContentMetadataMutations, length: Long) {
            mutations.set(ContentMetadata.KEY_TOTAL_LENGTH, length)
        }
    }
}

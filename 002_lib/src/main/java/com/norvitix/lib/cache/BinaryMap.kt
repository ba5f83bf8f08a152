/*
 * Holds string keys mapped to raw byte values and reads them back as UTF-8 strings or 8-byte
 * longs. Changes go through edit, which applies an EditSet to a copy and wraps the result in a new
 * instance, leaving the original unchanged. Equality and hashing compare byte contents rather than
 * array identity, and the hash is computed once and then cached.
 */
package com.norvitix.lib.cache

import com.norvitix.lib.proxy.error.ByteArrays
import com.fleeksoft.charset.Charsets
import com.fleeksoft.charset.decodeToString
import io.ktor.utils.io.core.toByteArray
import kotlinx.io.Buffer
import kotlinx.io.readByteArray

class BinaryMap(private val map: Map<String, ByteArray> = emptyMap()) : KeyValueStore {

    /**
     * Zero means the hash has not been computed yet, so a map whose real hash is zero recomputes
     * it on every call.
     */
    private var cachedHash = 0

    fun edit(m: EditSet): BinaryMap {
        val newMap = applyEdits(map, m)
        // An edit that changes no content returns this same instance instead of an equal copy.
        return if (contentEquals(map, newMap)) {
            this
        } else {
            BinaryMap(newMap)
        }
    }

    fun entries(): Set<Map.Entry<String, ByteArray>> {
        return map.entries
    }

    override fun getString(key: String, defaultValue: String?): String? {
        val value = map[key]
        if (value != null) {
            return value.decodeToString(Charsets.UTF8)
        }
        return defaultValue
    }

    override fun getLong(key: String, defaultValue: Long): Long {
        val value = map[key]
        if (value != null) {
            val buffer = Buffer()
            buffer.write(value)
            // Reads the first 8 bytes as a big-endian long, matching the writeLong form produced
            // in applyEdits; a value shorter than 8 bytes cannot be read this way.
            return buffer.readLong()
        }
        return defaultValue
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true

        if (other is BinaryMap) {
            return contentEquals(this.map, other.map)
        }
        return false
    }

    override fun hashCode(): Int {
        if (cachedHash == 0) {
            var result = 0
            val iterator: Iterator<Map.Entry<String, ByteArray>> = map.entries.iterator()
            while (iterator.hasNext()) {
                val (key, value) = iterator.next()

                // Summing per-entry terms makes the result independent of iteration order, and
                // hashing by content keeps the hash consistent with equals.
                result += key.hashCode() xor ByteArrays.contentHash(value)
            }
            cachedHash = result
        }
        return cachedHash
    }

    companion object {

        private val EMPTY = BinaryMap(emptyMap())

        @JvmStatic
        fun empty(): BinaryMap {
            return EMPTY
        }

        private fun  contentEquals(
            map: Map<String, ByteArray>,
            other: Map<String, ByteArray>
        ): Boolean {
            // With equal sizes, every key of map matching in other means other holds no extra keys.
            if (map.size != other.size) {
                return false
            }

            for (entry in map.entries) {
                val value = other[entry.key]
                if (!ByteArrays.contentEquals(entry.value, value)) {
                    return false
                }
            }
            return true
        }

        private fun applyEdits(
            map: Map<String, ByteArray>,
            m: EditSet
        ): Map<String, ByteArray> {
            // Removals run before edits, so a key that is both removed and edited ends up holding
            // the edited value.
            val map = HashMap(map)
            for (key in m.removedKeys()) {
                map.remove(key)
            }
            // Every edited value is stored as raw bytes; a Long takes its 8-byte form
            for ((key, value) in m.editedValues()) {
                map[key] = when (value) {
                    is String -> value.toByteArray(kotlin.text.Charsets.UTF_8)
                    is ByteArray -> value
                    is Long -> {
                        val buffer = Buffer()
                        buffer.writeLong(value)
                        buffer.readByteArray()
                    }
                    else -> throw IllegalArgumentException()
                }
            }
            return map
        }
    }
}

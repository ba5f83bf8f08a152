/*
 * Holds one typed MP4 metadata value, made of a type code, a locale and the raw payload bytes, and
 * decodes that payload on demand. Nothing is cached: each read of `string`, `int` or `charset`
 * decodes `data` again, using `type` to choose the decoding. `toString` relies on the same type
 * checks to decide how to render the value.
 */
package com.norvitix.lib.metadata.reader.mp4

import com.norvitix.lib.metadata.reader.mp4.box.DataBox
import com.norvitix.lib.metadata.util.UTF_16BE
import com.norvitix.lib.metadata.util.UTF_8
import com.fleeksoft.charset.Charsets
import com.fleeksoft.charset.decodeToString
import java.nio.charset.Charset

class MetaValue {
    val type: Int
    val locale: Int
    val data: ByteArray

    /**
     * True when `type` is one of the fixed-width integer codes or one of the two variable-width
     * integer codes.
     */
    val isInt: Boolean
        get() {
            return setOf(
                TYPE_UINT_V,
                TYPE_INT_V,
                TYPE_INT_8,
                TYPE_INT_16,
                TYPE_INT_32
            ).contains(type)
        }
    val isString: Boolean
        get() {
            return setOf(
                TYPE_STRING_UTF8,
                TYPE_STRING_UTF16
            ).contains(type)
        }
    val isFloat: Boolean
        get() {
            return setOf(
                TYPE_FLOAT_32, TYPE_FLOAT_64
            ).contains(type)
        }

    /**
     * Integers print in decimal and strings are decoded. Every other type, including both float
     * codes, prints as the literal "BLOB".
     */
    override fun toString(): String {
        if (isInt) {
            return int.toString()
        }
        if (isString) {
            return string
        }
        return "BLOB"
    }

    private val string: String
        get() {
            return when (type) {
                TYPE_STRING_UTF8 -> return data.decodeToString(Charsets.UTF_8)
                TYPE_STRING_UTF16 -> return data.decodeToString(Charsets.UTF_16BE)
                else -> "BLOB"
            }
        }

    /**
     * Non-string types also report UTF-8, so this getter cannot tell a caller whether the value is
     * text.
     */
    val charset: Charset
        get() {
            return when (type) {
                TYPE_STRING_UTF8 -> return Charsets.UTF_8
                TYPE_STRING_UTF16 -> return Charsets.UTF_16BE
                else -> {
                    Charsets.UTF_8
                }
            }
        }

    val int: Int
        get() {
            // Variable-length integers are decoded by the size of the payload
            if (type == TYPE_UINT_V || type == TYPE_INT_V) {
                // Payload sizes outside 1 to 4 bytes, including an empty payload, match no branch
                // and return 0.
                when (data.size) {
                    // Every size is masked and stays non-negative: a single byte 0xFF gives 255.
                    1 -> return data[0].toInt() and 0xff
                    2 -> return toInt16(data)
                    3 -> return toInt24(data)
                    4 -> return toInt32(data)
                }
            } else {
                when (type) {
                    // Sign-extended, unlike the variable-width one-byte branch: byte 0xFF gives -1
                    // here. An empty payload throws an index exception.
                    TYPE_INT_8 -> return data[0].toInt()
                    // Fixed-width types need an exact payload length. The `require` in the helper
                    // throws IllegalArgumentException otherwise.
                    TYPE_INT_16 -> return toInt16(data)
                    TYPE_INT_32 -> return toInt32(data)
                }
            }
            return 0
        }

    private fun toInt16(data: ByteArray): Int {
        require(data.size == 2) { "Input byte array must have a length of 2 for toInt16." }
        // Big-endian: bytes [0x01, 0x02] give 0x0102, which is 258.
        return (data[0].toInt() and 0xff shl 8) or (data[1].toInt() and 0xff)
    }

    private fun toInt24(data: ByteArray): Int {
        require(data.size == 3) { "Input byte array must have a length of 3 for toInt24." }
        return (data[0].toInt() and 0xff shl 16) or (data[1].toInt() and 0xff shl 8) or (data[2].toInt() and 0xff)
    }

    private fun toInt32(data: ByteArray): Int {
        require(data.size == 4) { "Input byte array must have a length of 4 for toInt32." }
        // The first byte lands in the sign bit, so [0x80, 0x00, 0x00, 0x00] gives Int.MIN_VALUE.
        return (data[0].toInt() and 0xff shl 24) or (data[1].toInt() and 0xff shl 16) or
                (data[2].toInt() and 0xff shl 8) or (data[3].toInt() and 0xff)
    }

    constructor(type: Int, locale: Int, data: ByteArray) {
        this.type = type
        this.locale = locale
        this.data = data
    }

    companion object {
        const val TYPE_STRING_UTF8: Int = 0x01
        const val TYPE_STRING_UTF16: Int = 0x02
        const val TYPE_FLOAT_64: Int = 0x18
        const val TYPE_FLOAT_32: Int = 0x17
        const val TYPE_INT_32: Int = 0x43
        const val TYPE_INT_16: Int = 0x42
        const val TYPE_INT_8: Int = 0x41
        /**
         * For these two codes the integer width is taken from the payload length rather than from
         * the code.
         */
        const val TYPE_INT_V: Int = 0x16
        const val TYPE_UINT_V: Int = 0x15

        fun createOtherWithLocale(type: Int, locale: Int, data: ByteArray): MetaValue {
            return MetaValue(type, locale, data)
        }

        /**
         * Takes dataType as the value type.
         */
        fun createOtherWithLocale(box: DataBox): MetaValue {
            // The box's locale and data bytes are passed through unchanged.
            return MetaValue(box.dataType, box.locale, box.data)
        }
    }
}

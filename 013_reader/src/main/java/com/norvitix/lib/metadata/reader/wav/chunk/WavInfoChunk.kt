/*
 * Parses a run of INFO-style entries from a buffer into MetadataTag fields. readChunks walks
 * entries made of a four-character id, a four-byte size and a value, decoding each value with a
 * charset from ReaderProperties and skipping the pad byte after odd sizes. It returns false only
 * when an id does not start with three letters; every other stop returns true.
 */
package com.norvitix.lib.metadata.reader.wav.chunk

import com.norvitix.lib.metadata.ReaderProperties
import com.norvitix.lib.metadata.model.MetadataTag
import com.norvitix.lib.metadata.model.MetadataTagField
import com.norvitix.lib.metadata.util.ByteBuffer
import com.norvitix.lib.metadata.util.reverseBytes
import com.fleeksoft.charset.decodeToString

class WavInfoChunk(val tag: MetadataTag) {

    companion object {
        /**
         * Tests the lowest bit: 5 gives true, 4 gives false.
         */
        fun isOddLength(length: Long): Boolean {
            return length and 0x01L != 0L // Check if last bit set
        }
    }

    fun readChunks(source: ByteBuffer,
                   properties: ReaderProperties): Boolean {
        // Fewer than four bytes cannot hold another id, so the loop ends and true is returned.
        while (source.remaining() >= 4) {
            val tagId = source.readString(4)

            // An id made only of whitespace marks the end of the entries.
            if (tagId.trim().isEmpty()) {
                break
            }

            // reverseBytes swaps the byte order of the int read by getInt to give the entry size.
            val size = source.getInt().reverseBytes()
            // A negative size, or one reaching past the buffer's end, stops parsing but still
            // returns true.
            if (size < 0 || size > source.remaining()) {
                break
            }

            if (tagId[0].isLetter() && tagId[1].isLetter() && tagId[2].isLetter()) {
                val byteArray = source.readByteArray(size)
                // Drop a trailing null terminator from the value
                val valueLength = if (byteArray.isNotEmpty() && byteArray[byteArray.size - 1] == 0.toByte()) {
                    byteArray.size - 1
                } else {
                    byteArray.size
                }
                val charsetDetectorFactory = properties.charsetDetectorFactory
                // Without a detector factory the charset comes from properties alone; otherwise a
                // fresh detector sees only the value bytes, excluding the dropped null.
                val currentCharset = if (charsetDetectorFactory == null) {
                    properties.getCharset(null)
                } else {
                    val charsetDetector =
                        charsetDetectorFactory.create()
                    charsetDetector.handleData(byteArray, 0, valueLength)
                    properties.getCharset(charsetDetector.detectedCharset)
                }

                val value = byteArray.decodeToString(currentCharset, 0, valueLength)
                // Known ids map to their field key; unknown ones are stored under the raw id.
                val identifier = WavInfoIdentifier.getByCode((tagId))
                if (identifier != null) {
                    tag.add(identifier.fieldKey, value, currentCharset)
                } else {
                    tag.add(MetadataTagField(tagId), value, currentCharset)
                }
            } else {
                return false
            }

            // If size of value is not a multiple of 2 there is a pad byte after it
            if (isOddLength(size.toLong()) && source.hasRemaining()) {
                // A size of 5 is followed by one pad byte, so 6 bytes are consumed in total.
                source.get()
            }
        }
        return true
    }
}

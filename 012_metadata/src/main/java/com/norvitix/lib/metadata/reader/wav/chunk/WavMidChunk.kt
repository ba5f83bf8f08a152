/*
 * Parses a run of subchunks from a byte buffer into metadata tag fields. Each entry is a
 * four-character id, a byte-swapped 32-bit size and a text value, decoded with a charset chosen
 * through ReaderProperties. Known ids become their mapped field keys, and other ids are stored
 * under the raw id. Parsing stops quietly at a blank id or an impossible size, and fails only when
 * an id does not start with letters.
 */
package com.norvitix.lib.metadata.reader.wav.chunk

import com.norvitix.lib.metadata.ReaderProperties
import com.norvitix.lib.metadata.model.MetadataTag
import com.norvitix.lib.metadata.model.MetadataTagField
import com.norvitix.lib.metadata.util.ByteBuffer
import com.norvitix.lib.metadata.util.reverseBytes
import com.fleeksoft.charset.decodeToString

class WavMidChunk(private val tag: MetadataTag, private val properties: ReaderProperties) {

    /**
     * Returns false only when an id's first three characters are not all letters. Every other exit
     * returns true and keeps the fields read so far, including a stop at a blank id or a bad size.
     */
    fun readChunks(source: ByteBuffer):Boolean {
        while (source.remaining() >= 4) {
            val tagId = source.readString(4)
            if (tagId.trim().isEmpty()) {
                break
            }

            // The size int is byte-reversed after getInt, so its stored byte order is the opposite
            // of the order getInt reads.
            val size = source.getInt().reverseBytes()
            // A size larger than the bytes left would overrun the buffer, so reading stops here
            // instead.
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
                val currentCharset = if (charsetDetectorFactory == null) {
                    properties.getCharset(null)
                } else {
                    val charsetDetector =
                        charsetDetectorFactory.create()
                    // The detector sees only the value bytes without the dropped terminator, so a
                    // trailing zero cannot sway detection.
                    charsetDetector.handleData(byteArray, 0, valueLength)
                    properties.getCharset(charsetDetector.detectedCharset)
                }

                val value = byteArray.decodeToString(currentCharset, 0, valueLength)
                val midIdentifier = WavInfoIdentifier.getByCode(tagId)
                if (midIdentifier != null) {
                    tag.add(midIdentifier.fieldKey, value, currentCharset)
                } else {
                    tag.add(MetadataTagField(tagId), value, currentCharset)
                }
            } else {
                return false
            }

            // If size of value is not a multiple of 2 there is a pad byte after it
            if (WavInfoChunk.isOddLength(size.toLong()) && source.hasRemaining()) {
                source.get()
            }
        }
        return true
    }
}

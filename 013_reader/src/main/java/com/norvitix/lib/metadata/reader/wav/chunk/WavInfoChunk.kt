package com.norvitix.lib.metadata.reader.wav.chunk

import com.norvitix.lib.metadata.CharsetDetectorFactory
import com.norvitix.lib.metadata.ReaderProperties
import com.norvitix.lib.metadata.model.MetadataTag
import com.norvitix.lib.metadata.model.MetadataTagField
import com.norvitix.lib.metadata.util.ByteBuffer
import com.norvitix.lib.metadata.util.reverseBytes
import com.fleeksoft.charset.decodeToString
import java.nio.charset.Charset

/**
 * Represents a WAV info chunk
 */
class WavInfoChunk(
    val tag: MetadataTag
) {

    /**
     * Read chunks
     *
     * @return `false` if a field id is not valid
     */
    fun readChunks(source: ByteBuffer, properties: ReaderProperties): Boolean {

        //Now just read chunks until we run out
        while (source.remaining() >= 4) {
            //Read the fieldid (a blank id means we have finished)
            val key = source.readString(4)
            // A blank id ends the loop and the call returns true, keeping the fields read so far.
            if (key.trim().isEmpty()) {
                break
            }
            //Field size is stored little endian
            val size = reverseBytes(source.getInt())
            //Validate field id
            if (!key[0].isLetter() || !key[1].isLetter() || !key[2].isLetter()) {
                // Only the first three characters must be letters; the fourth may be anything.
                return false
            }
            //Field size must fit within the bytes left in the chunk
            if (size < 0 || size > source.remaining()) {
                // A bad size stops parsing with false; fields added earlier stay in tag.
                return false
            }
            val value = source.readByteArray(size)
            //Drop the trailing null if there is one
            val fieldSize = if (value.isNotEmpty() && value[value.size - 1].toInt() == 0) value.size - 1 else value.size
            val charsetDetectorFactory: CharsetDetectorFactory? = properties.charsetDetectorFactory
            // With no detector the configured charset is used; otherwise detection sees only the
            // bytes before any trailing null.
            val charset: Charset = if (charsetDetectorFactory == null) {
                properties.getCharset(null)
            } else {
                val detector = charsetDetectorFactory.create()
                detector.handleData(value, 0, fieldSize)
                properties.getCharset(detector.detectedCharset)
            }
            val valueString = value.decodeToString(startIndex =  0, endIndex = fieldSize, charset = charset)
            //Lookup key to see if we have a INFO Identifier
            val wtk = WavInfoIdentifier.getByCode(key)
            // Unknown codes are stored under the raw four-character key, so no field is dropped.
            if (wtk != null) {
                tag.add(wtk.fieldKey, valueString, charset)
            } else {
                tag.add(MetadataTagField(key), valueString, charset)
            }
            //Skip the pad byte after an odd-length field, but dont read off end of buffer
            if (isOddLength(size.toLong())) {
                // The last odd-length field may have no pad byte, so reading it would run off the
                // buffer.
                if (source.hasRemaining()) {
                    source.get()
                }
            }
        }
        return true
    }


    companion object {
        /**
         * Tests the low bit: 5 is odd, 4 is even.
         */
        fun isOddLength(length: Long): Boolean {
            return (length and 1) != 0L
        }
    }
}

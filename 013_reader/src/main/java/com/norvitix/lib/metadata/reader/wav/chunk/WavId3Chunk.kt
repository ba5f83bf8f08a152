/*
 * Parses an ID3v2 tag held in a chunk's bytes into the given MetadataTag. readChunk checks the
 * three-byte "ID3" marker, reads the tag header, then passes the source and header to ID3V2Helper
 * for versions 2, 3 and 4. Any other marker or version returns false before the helper is called,
 * so the tag is not touched.
 */
package com.norvitix.lib.metadata.reader.wav.chunk

import com.norvitix.lib.metadata.ReaderProperties
import com.norvitix.lib.metadata.model.MetadataTag
import com.norvitix.lib.metadata.reader.mp3.ID3V2Helper
import com.norvitix.lib.metadata.reader.mp3.Mp3MetadataReader
import com.norvitix.lib.metadata.reader.mp3.id3v2.Id3v2Header
import com.norvitix.lib.metadata.source.ByteArraySource
import com.norvitix.lib.metadata.util.ByteBuffer
import kotlinx.io.bytestring.decodeToString

/**
 * Immediately beyond the header there is an ID3 Tag
 */
class WavId3Chunk(
    val tag: MetadataTag,
    private val readerProperties: ReaderProperties,
    byteArray: ByteArray,
    chunkHeader: ChunkHeader,
) : Chunk(byteArray, chunkHeader) {

    /**
     * Read chunk
     *
     * @return `false` if the chunk holds no supported ID3 tag
     */
    override suspend fun readChunk(): Boolean {
        // The source starts at offset 0 because the tag begins right at the start of the chunk's
        // bytes.
        val source = ByteArraySource(byteArray, 0)
        val tagId = source.readByteString(3).decodeToString()
        val header: Id3v2Header
        if (tagId != "ID3") {
            return false
        }
        // Reading continues just after the three marker bytes; the header supplies the version
        // checked below.
        header = Id3v2Header.read(source, tagId)
        // All three supported versions take the same path; the header passed along lets the helper
        // handle version differences.
        when (header.version) {
            2 -> {
                ID3V2Helper.readId3v2Step2(source, readerProperties, header, tag)
            }

            3 -> {
                ID3V2Helper.readId3v2Step2(source, readerProperties, header, tag)
            }

            4 -> {
                ID3V2Helper.readId3v2Step2(source, readerProperties, header, tag)
            }

            else -> {
                // Unknown versions are rejected rather than parsed.
                return false
            }
        }
        return true
    }

    /**
     * Check whether this is an id3v2 tag Id3v2 tags must begin with 'ID3'
     */
    private fun isId3v2Tag(headerData: ByteBuffer): Boolean {
        for (i in 0..2) {
            if (headerData.get() != Mp3MetadataReader.TAG_ID[i]) {
                return false
            }
        }
        return true
    }
}

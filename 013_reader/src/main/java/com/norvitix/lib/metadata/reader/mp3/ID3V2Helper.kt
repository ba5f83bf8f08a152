package com.norvitix.lib.metadata.reader.mp3

import com.norvitix.lib.metadata.ReaderProperties
import com.norvitix.lib.metadata.model.MetadataTag
import com.norvitix.lib.metadata.reader.mp3.id3v2.Id3v2Header
import com.norvitix.lib.metadata.reader.mp3.id3v2.v3.TagParserV3
import com.norvitix.lib.metadata.reader.mp3.id3v2.v4.TagParserV4
import com.norvitix.lib.metadata.source.ByteArraySource
import com.norvitix.lib.metadata.source.MetaSource

object ID3V2Helper {

    /**
     * head is the "ID3" already read from source. Consumes the whole tag; false when head is not
     * "ID3" or the version is not 2, 3 or 4.
     */
    suspend fun readId3v2(head: ByteArray, source: MetaSource, tag: MetadataTag, properties: ReaderProperties): Boolean {
        if (!head.contentEquals(Mp3MetadataReader.TAG_ID)) {
            return false
        }
        val header = Id3v2Header.read(source, head.decodeToString())
        if (header.version !in 2..4) {
            source.skip(header.size + if (header.footer) 10L else 0L)
            return false
        }
        readId3v2Step2(source, properties, header, tag)
        return true
    }

    /**
     * Reads the frames after the header, leaving source just past the tag (and its footer).
     */
    suspend fun readId3v2Step2(source: MetaSource, properties: ReaderProperties, header: Id3v2Header, tag: MetadataTag) {
        var body = source.readByteArray(header.size)
        if (header.footer) {
            source.skip(10)
        }
        // Before 2.4 unsynchronisation covers the whole tag; 2.4 undoes it per frame.
        if (header.unsynchronisation && header.version < 4) {
            body = TagParserV3.resynchronise(body)
        }
        val parser = if (header.version == 4) TagParserV4(header) else TagParserV3(header)
        parser.parse(ByteArraySource(body), body.size, tag, properties)
    }
}

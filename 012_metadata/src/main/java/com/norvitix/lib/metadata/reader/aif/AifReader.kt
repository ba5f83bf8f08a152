package com.norvitix.lib.metadata.reader.aif

import com.norvitix.lib.metadata.ReaderProperties
import com.norvitix.lib.metadata.model.AudioFileType
import com.norvitix.lib.metadata.model.MetadataInfo
import com.norvitix.lib.metadata.model.MetadataTagField
import com.norvitix.lib.metadata.reader.TwoPartReader
import com.norvitix.lib.metadata.reader.mp3.ID3V2Helper
import com.norvitix.lib.metadata.source.ByteArraySource
import com.norvitix.lib.metadata.source.MetaSource
import com.norvitix.lib.metadata.util.ByteBuffer

/**
 * AIFF and AIFC: "FORM", big-endian size, "AIFF" or "AIFC", then big-endian chunks with a pad byte
 * after an odd size. Over HTTP, chunks after a sound data chunk that runs past the first answer
 * come from a second GET.
 */
class AifReader : TwoPartReader() {

    companion object {
        /**
         * Text chunks and the tag fields they fill.
         */
        private val TEXT_CHUNKS = mapOf(
            "NAME" to MetadataTagField.TITLE,
            "AUTH" to MetadataTagField.ARTIST,
            "ANNO" to MetadataTagField.COMMENT,
            "(c) " to MetadataTagField("COPYRIGHT"),
        )

        /**
         * Chunks read into memory; the others, SSND among them, are skipped.
         */
        private val READ_CHUNKS = setOf("COMM", "ID3 ", "id3 ") + TEXT_CHUNKS.keys
    }

    override suspend fun readFront(source: MetaSource, properties: ReaderProperties, end: Long): Pair<MetadataInfo, Rest?> {
        val form = source.readString(4L)
        val formEnd = 8L + source.readUInt().toLong()
        val type = source.readString(4L)
        if (form != "FORM" || type !in setOf("AIFF", "AIFC")) {
            throw IllegalStateException("not support header $form$type")
        }
        val info = MetadataInfo(if (type == "AIFC") AudioFileType.Aifc else AudioFileType.Aiff)
        return info to readChunks(source, info, properties, end, formEnd)?.let { next ->
            Rest(next) { rest, restProperties -> readChunks(rest, info, restProperties, Long.MAX_VALUE, formEnd) }
        }
    }

    /**
     * Reads chunks up to stop (the FORM end, or the file end before it). Returns the offset of the first
     * chunk that lies past end, or null.
     */
    private suspend fun readChunks(source: MetaSource, info: MetadataInfo, properties: ReaderProperties, end: Long, formEnd: Long): Long? {
        val stop = if (properties.sourceLength > 0L) minOf(formEnd, properties.sourceLength) else formEnd
        while (source.getPosition() + 8L <= stop) {
            val start = source.getPosition()
            val id = source.readString(4L)
            val size = source.readUInt().toLong()
            val next = start + 8L + size + (size and 1L)
            if (id in READ_CHUNKS) {
                if (start + 8L + size > end) {
                    return start
                }
                readChunk(id, source.readByteArray(size.toInt()), info, properties)
            } else {
                if (id == "SSND" && info.streamInfo.duration > 0L) {
                    // The data holds an offset and a block size before the sound.
                    info.streamInfo.bitRate = ((size - 8L) * 8L / info.streamInfo.duration).toInt()
                }
                if (next > end) {
                    return next.takeIf { it + 8L <= stop }
                }
            }
            source.skip(minOf(next, stop) - source.getPosition())
        }
        return null
    }

    private suspend fun readChunk(id: String, bytes: ByteArray, info: MetadataInfo, properties: ReaderProperties) {
        val text = TEXT_CHUNKS[id]
        when {
            id == "COMM" -> readCommon(ByteBuffer(bytes), info)
            text != null -> {
                val charset = properties.getCharset(null)
                info.tag.add(text, String(bytes, charset).trimEnd('\u0000'), charset)
                if (info.tag.tagType.isEmpty()) {
                    info.tag.tagType = "AIFF text"
                }
            }
            else -> if (ID3V2Helper.readId3v2(bytes.copyOf(3), ByteArraySource(bytes, 3), info.tag, properties)) {
                info.tag.tagType = "ID3v2"
            }
        }
    }

    /**
     * Channels, frames, sample size and the rate as an 80-bit extended float. AIFC adds the
     * compression type and name after them, which are not read.
     */
    private fun readCommon(buffer: ByteBuffer, info: MetadataInfo) {
        val streamInfo = info.streamInfo
        streamInfo.channelCount = buffer.getShort().toInt()
        streamInfo.sampleCount = buffer.getInt().toUInt().toLong()
        streamInfo.bitsPerSample = buffer.getShort().toInt()
        // Sign and 15-bit exponent, then a 64-bit mantissa with its integer bit first.
        val exponent = buffer.getShort().toInt() and 0x7FFF
        val mantissa = buffer.getLong()
        val sampleRate = Math.scalb((mantissa ushr 1).toDouble(), exponent - 16383 - 62).toInt()
        streamInfo.sampleRate = sampleRate
        if (sampleRate > 0) {
            streamInfo.duration = streamInfo.sampleCount * 1000L / sampleRate
        }
    }
}

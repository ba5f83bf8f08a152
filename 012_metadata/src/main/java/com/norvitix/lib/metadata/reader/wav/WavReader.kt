package com.norvitix.lib.metadata.reader.wav

import com.norvitix.lib.metadata.ReaderProperties
import com.norvitix.lib.metadata.model.AudioFileType
import com.norvitix.lib.metadata.model.MetadataInfo
import com.norvitix.lib.metadata.reader.TwoPartReader
import com.norvitix.lib.metadata.reader.wav.chunk.ChunkHeader
import com.norvitix.lib.metadata.reader.wav.chunk.WavFactChunk
import com.norvitix.lib.metadata.reader.wav.chunk.WavFormatChunk
import com.norvitix.lib.metadata.reader.wav.chunk.WavId3Chunk
import com.norvitix.lib.metadata.reader.wav.chunk.WavInfoChunk
import com.norvitix.lib.metadata.source.MetaSource
import com.norvitix.lib.metadata.util.ByteBuffer

/**
 * "RIFF", little-endian size, "WAVE", then chunks: an id, a little-endian size, the data and a pad
 * byte after an odd size. Over HTTP, chunks after a data chunk that runs past the first answer
 * come from a second GET.
 */
class WavReader : TwoPartReader() {

    companion object {
        /**
         * Chunks read into memory; the others, data among them, are skipped.
         */
        private val READ_CHUNKS = setOf("fmt ", "fact", "LIST", "id3 ", "ID3 ")
    }

    override suspend fun readFront(source: MetaSource, properties: ReaderProperties, end: Long): Pair<MetadataInfo, Rest?> {
        val info = MetadataInfo(AudioFileType.Wav)
        val riff = source.readString(4L)
        val riffEnd = 8L + source.readUIntLe().toLong()
        val wave = source.readString(4L)
        if (riff != "RIFF" || wave != "WAVE") {
            throw IllegalStateException("not support header $riff$wave")
        }
        return info to readChunks(source, info, properties, end, riffEnd)?.let { next ->
            Rest(next) { rest, restProperties -> readChunks(rest, info, restProperties, Long.MAX_VALUE, riffEnd) }
        }
    }

    /**
     * Reads chunks up to stop (the RIFF end, or the file end before it). Returns the offset of the first
     * chunk that lies past end, or null.
     */
    private suspend fun readChunks(source: MetaSource, info: MetadataInfo, properties: ReaderProperties, end: Long, riffEnd: Long): Long? {
        val stop = if (properties.sourceLength > 0L) minOf(riffEnd, properties.sourceLength) else riffEnd
        while (source.getPosition() + 8L <= stop) {
            val start = source.getPosition()
            val header = ChunkHeader()
            header.readHeader(source)
            val size = source.readUIntLe().toLong()
            val next = start + 8L + size + (size and 1L)
            if (header.chunkId in READ_CHUNKS) {
                if (start + 8L + size > end) {
                    return start
                }
                readChunk(header, source.readByteArray(size.toInt()), info, properties)
            } else {
                if (header.chunkId == "data") {
                    readData(info, size)
                }
                if (next > end) {
                    return next.takeIf { it + 8L <= stop }
                }
            }
            source.skip(minOf(next, stop) - source.getPosition())
        }
        return null
    }

    private suspend fun readChunk(header: ChunkHeader, bytes: ByteArray, info: MetadataInfo, properties: ReaderProperties) {
        when (header.chunkId) {
            "fmt " -> WavFormatChunk(info.streamInfo, bytes, header).readChunk()
            "fact" -> WavFactChunk(info.streamInfo, bytes, header).readChunk()
            "LIST" -> if (bytes.size >= 4 && bytes.decodeToString(0, 4) == "INFO") {
                WavInfoChunk(info.tag).readChunks(ByteBuffer(bytes, 4), properties)
                info.tag.tagType = "RIFF INFO"
            }
            else -> if (WavId3Chunk(info.tag, properties, bytes, header).readChunk()) {
                info.tag.tagType = "ID3v2"
            }
        }
    }

    /**
     * The fmt chunk comes first. sampleCount, where WavFormatChunk left the bits, becomes the
     * frames: the fact chunk's count, else the data size over the block size.
     */
    private fun readData(info: MetadataInfo, size: Long) {
        val streamInfo = info.streamInfo
        streamInfo.dataSize = size.toInt()
        val byteRate = streamInfo.byteRate?.toUInt()?.toLong() ?: 0L
        if (byteRate > 0L) {
            streamInfo.duration = size * 1000L / byteRate
            streamInfo.sampleCount = streamInfo.noOfSamples?.toUInt()?.toLong()
                ?: (size * (streamInfo.sampleRate ?: 0) / byteRate)
        }
    }
}

package com.norvitix.lib.metadata.reader.wav.chunk

import com.norvitix.lib.metadata.model.MetadataStreamInfo
import com.norvitix.lib.metadata.util.ByteBuffer

internal class WavFormatChunk(
    private val streamInfo: MetadataStreamInfo,
    byteArray: ByteArray,
    chunkHeader: ChunkHeader
) : Chunk(byteArray, chunkHeader) {

    /**
     * Reads the fields in the order the WAV fmt layout stores them, all little-endian, and always
     * returns true.
     */
    override suspend fun readChunk(): Boolean {
        val bb = ByteBuffer(byteArray)
        val formatType = bb.readLittleEndianUnsignedShort()
        val channelCount = bb.readLittleEndianUnsignedShort()
        val sampleRate = bb.readLittleEndianUnsignedIntToInt()
        val byteRate = bb.readLittleEndianUnsignedIntToInt()
        // Bytes per second times 8 gives bits per second, then divided by 1000 gives kbps; 176400
        // B/s gives 1411200 / 1000 = 1411.
        val bitRate = (byteRate shl 3) / 1000
        // Block align, not used
        bb.readLittleEndianUnsignedShort()
        // In the fmt layout this field is bits per sample; it is stored as both bitsPerSample and
        // sampleCount.
        val sampleCount = bb.readLittleEndianUnsignedShort()
        streamInfo.channelCount = channelCount
        streamInfo.bitsPerSample = sampleCount
        streamInfo.bitRate = bitRate
        streamInfo.sampleRate = sampleRate
        streamInfo.sampleCount = sampleCount
        streamInfo.formatType = formatType
        streamInfo.byteRate = byteRate
        return true
    }
}

/*
 * Decodes a format chunk's fields from the start of its bytes and copies them into the shared
 * stream info.
 */
package com.norvitix.lib.metadata.reader.wav.chunk

import com.norvitix.lib.metadata.model.MetadataStreamInfo
import com.norvitix.lib.metadata.util.ByteBuffer

/**
 * Format chunk of a Wav file
 */
class WavFormatChunk(
    private val streamInfo: MetadataStreamInfo,
    byteArray: ByteArray,
    chunkHeader: ChunkHeader,
) : Chunk(byteArray, chunkHeader) {

    override suspend fun readChunk(): Boolean {
        val buffer = ByteBuffer(byteArray)
        // Each read advances the buffer, so the order of these reads must match the field layout
        // of the chunk.
        val formatType: Int = buffer.readLittleEndianUnsignedShort()
        val numberChannels: Int = buffer.readLittleEndianUnsignedShort()
        val sampleRate: Int = buffer.readLittleEndianUnsignedIntToInt()
        val byteRate: Int = buffer.readLittleEndianUnsignedIntToInt()
        // Shifting left by 3 multiplies by 8, turning bytes per second into bits; e.g. 176400
        // gives 1411200, stored as 1411 after the integer division below.
        val bitRate = byteRate shl 3
        val blockAlignment: Int = buffer.readLittleEndianUnsignedShort()
        val bitsPerSample: Int = buffer.readLittleEndianUnsignedShort()
        streamInfo.channelCount = numberChannels
        streamInfo.bitsPerSample = bitsPerSample
        streamInfo.bitRate = bitRate / 1000
        streamInfo.sampleRate = sampleRate
        streamInfo.sampleCount = bitsPerSample.toLong()
        streamInfo.formatType = formatType
        streamInfo.byteRate = byteRate
        return true
    }
}

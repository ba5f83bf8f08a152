/*
 * Reads the sample count from the start of a fact chunk's bytes and stores it as noOfSamples in
 * the shared stream info, always returning true.
 */
package com.norvitix.lib.metadata.reader.wav.chunk

import com.norvitix.lib.metadata.model.MetadataStreamInfo
import com.norvitix.lib.metadata.util.ByteBuffer

class WavFactChunk(
    val streamInfo: MetadataStreamInfo,
    byteArray: ByteArray,
    chunkHeader: ChunkHeader,
) : Chunk(byteArray, chunkHeader) {

    override suspend fun readChunk(): Boolean {
        val buffer = ByteBuffer(byteArray)
        val sampleCount = buffer.readLittleEndianUnsignedIntToInt()
        streamInfo.noOfSamples = sampleCount
        return true
    }
}

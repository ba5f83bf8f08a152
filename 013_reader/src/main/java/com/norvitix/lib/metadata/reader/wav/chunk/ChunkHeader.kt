package com.norvitix.lib.metadata.reader.wav.chunk

import com.norvitix.lib.metadata.source.MetaSource
import com.norvitix.lib.metadata.util.Logger

/**
 * Header of a Wav chunk
 */
class ChunkHeader {

    var chunkId: String = ""

    /**
     * Read Chunk Header From source
     *
     * @param source
     * @return `true` once the chunk id has been read
     */
    suspend fun readHeader(source: MetaSource): Boolean {
        val currentPos = source.getPosition()
        // Only the four-byte id is read; any size field after it is left for the caller to read.
        chunkId = source.readString(4L)
        Logger.d("chunkId $chunkId position $currentPos", tag = "ChunkHeader")
        return true
    }
}

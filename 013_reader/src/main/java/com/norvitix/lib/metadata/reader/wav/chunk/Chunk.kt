/*
 * Base for chunk readers; readChunk parses the held byteArray.
 */
package com.norvitix.lib.metadata.reader.wav.chunk

abstract class Chunk(
    val byteArray: ByteArray,
    chunkHeader: ChunkHeader
) {

    abstract suspend fun readChunk(): Boolean?
}

package com.norvitix.lib.metadata.reader.wav.chunk

/**
 * Contains summary information about a chunk to allow it to be tracked and identified.
 */
class ChunkSummary(
    private val chunkId: String,
    private val fileStartLocation: Long,
    private val chunkSize: Long
)

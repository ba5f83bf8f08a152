package com.norvitix.lib.metadata.reader.dsf

import com.norvitix.lib.metadata.ReaderProperties
import com.norvitix.lib.metadata.model.AudioFileType
import com.norvitix.lib.metadata.model.MetadataInfo
import com.norvitix.lib.metadata.reader.TwoPartReader
import com.norvitix.lib.metadata.reader.mp3.ID3V2Helper
import com.norvitix.lib.metadata.source.MetaSource

/**
 * DSF, all little-endian: the "DSD " chunk (size 28: chunk size, file size, metadata pointer),
 * the "fmt " chunk (size 52), then "data". The ID3v2 tag sits at the metadata pointer (0: none).
 */
class DsfReader : TwoPartReader() {

    override suspend fun readFront(source: MetaSource, properties: ReaderProperties, end: Long): Pair<MetadataInfo, Rest?> {
        val info = MetadataInfo(AudioFileType.Dsf)
        val dsd = source.readString(4L)
        if (dsd != "DSD ") {
            throw IllegalStateException("not support header $dsd")
        }
        source.skip(16) // chunk size, file size
        val metadataPointer = source.readLongLe()

        val fmt = source.readString(4L)
        if (fmt != "fmt ") {
            throw IllegalStateException("not support chunk $fmt")
        }
        source.skip(20) // chunk size, format version, format id, channel type
        val streamInfo = info.streamInfo
        streamInfo.channelCount = source.readIntLe()
        val sampleRate = source.readIntLe()
        streamInfo.sampleRate = sampleRate
        streamInfo.bitsPerSample = source.readIntLe()
        // Per channel, so one count is the frames.
        streamInfo.sampleCount = source.readLongLe()
        if (sampleRate > 0) {
            streamInfo.duration = streamInfo.sampleCount * 1000L / sampleRate
        }
        // Bits per second over 1000: 2822400 Hz, 1 bit, 2 channels gives 5644.
        streamInfo.bitRate = (sampleRate.toLong() * streamInfo.channelCount * (streamInfo.bitsPerSample ?: 1) / 1000L).toInt()
        return info to metadataPointer.takeIf { it > 0L }?.let {
            Rest(it) { tag, restProperties ->
                if (ID3V2Helper.readId3v2(tag.readByteArray(3), tag, info.tag, restProperties)) {
                    info.tag.tagType = "ID3v2"
                }
            }
        }
    }
}

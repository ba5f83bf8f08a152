package com.norvitix.lib.metadata.reader.ogg

import com.norvitix.lib.metadata.ReaderProperties
import com.norvitix.lib.metadata.model.AudioFileType
import com.norvitix.lib.metadata.model.MetadataInfo
import com.norvitix.lib.metadata.reader.TwoPartReader
import com.norvitix.lib.metadata.reader.flac.FlacHeader
import com.norvitix.lib.metadata.reader.flac.FlacStreamInfo
import com.norvitix.lib.metadata.reader.flac.FlacVorbisComment
import com.norvitix.lib.metadata.source.ByteArraySource
import com.norvitix.lib.metadata.source.MetaSource
import kotlinx.io.bytestring.ByteString

/**
 * Ogg Vorbis, Opus and FLAC: the header packets of the first logical stream, then the granule
 * position of its last page, read from the last 64 KiB (a page holds at most 65307 bytes).
 */
class OggReader : TwoPartReader() {

    companion object {
        private const val TAIL_SIZE = 65536L

        /**
         * Opus granules count 48 kHz samples, whatever the input rate was.
         */
        private const val OPUS_RATE = 48000
    }

    /**
     * Joins the segments of the pages into packets. Each page: "OggS", version, header type,
     * granule (64-bit LE), serial, sequence, CRC, segment count and the segment table.
     */
    private class Packets(private val source: MetaSource) {
        var serial = 0
        private var lacing = IntArray(0)
        private var index = 0

        suspend fun next(): ByteArray {
            var packet = ByteArray(0)
            while (true) {
                if (index == lacing.size) {
                    readPageHeader()
                }
                val size = lacing[index++]
                packet += source.readByteArray(size)
                // A segment shorter than 255 ends the packet.
                if (size < 255) {
                    return packet
                }
            }
        }

        private suspend fun readPageHeader() {
            val capture = source.readString(4L)
            if (capture != "OggS") {
                throw IllegalStateException("not support header $capture")
            }
            source.skip(10) // version, header type, granule
            serial = source.readIntLe()
            source.skip(8) // sequence, CRC
            lacing = IntArray(source.readByte().toInt() and 0xFF) { source.readByte().toInt() and 0xFF }
            index = 0
        }
    }

    override suspend fun readFront(source: MetaSource, properties: ReaderProperties, end: Long): Pair<MetadataInfo, Rest?> {
        val info = MetadataInfo(AudioFileType.Ogg)
        val packets = Packets(source)
        val first = packets.next()
        val streamInfo = info.streamInfo
        var preSkip = 0
        val head = ByteArraySource(first)
        val codec = head.readString(first.size.coerceAtMost(8).toLong())
        when {
            codec.startsWith("\u0001vorbis") -> {
                head.skip(3) // the rest of the version
                streamInfo.channelCount = head.readByte().toInt() and 0xFF
                streamInfo.sampleRate = head.readIntLe()
                head.readIntLe() // maximum
                head.readIntLe().takeIf { it > 0 }?.let { streamInfo.bitRate = it / 1000 }
                readComment(packets.next(), 7, info, properties)
            }
            codec == "OpusHead" -> {
                head.skip(1) // version
                streamInfo.channelCount = head.readByte().toInt() and 0xFF
                // The pre-skip is taken off the last granule.
                preSkip = head.readUShortLe().toInt()
                streamInfo.sampleRate = OPUS_RATE
                readComment(packets.next(), 8, info, properties)
            }
            codec.startsWith("\u007fFLAC") -> {
                // The rest of the header count and "fLaC", then STREAMINFO; each further packet
                // is one metadata block.
                head.skip(5)
                var header = FlacHeader(head.readByteString(4))
                val flacStreamInfo = FlacStreamInfo(head.readByteString(header.length))
                streamInfo.sampleRate = flacStreamInfo.sampleRate
                streamInfo.channelCount = flacStreamInfo.channelCount
                streamInfo.bitsPerSample = flacStreamInfo.bits
                streamInfo.sampleCount = flacStreamInfo.sampleCount
                while (!header.isLastMetadataBlock) {
                    val block = ByteArraySource(packets.next())
                    header = FlacHeader(block.readByteString(4))
                    when (header.blockType) {
                        4 -> FlacVorbisComment.parseToTag(FlacVorbisComment.readFrom(block, properties), info.tag)
                        6 -> FlacVorbisComment.readPicture(block, info.tag)
                    }
                }
                info.tag.tagType = "Vorbis Comments"
            }
            else -> throw IllegalStateException("not support codec ${codec.trim()}")
        }
        setDuration(info)
        val serial = packets.serial
        val length = properties.sourceLength
        return info to if (length > 0L) {
            Rest(maxOf(source.getPosition(), length - TAIL_SIZE)) { tail, tailProperties -> readLastPage(tail, info, tailProperties, serial, preSkip) }
        } else {
            null
        }
    }

    /**
     * Finds the last page of the stream in the tail and takes its granule as the sample count.
     */
    private suspend fun readLastPage(source: MetaSource, info: MetadataInfo, properties: ReaderProperties, serial: Int, preSkip: Int) {
        val tail = source.readByteArray((properties.sourceLength - source.getPosition()).toInt())
        val streamInfo = info.streamInfo
        var index = tail.size - 27
        while (index >= 0) {
            if (tail[index] == 'O'.code.toByte() && tail.decodeToString(index, index + 4) == "OggS") {
                val page = ByteArraySource(tail, index + 6)
                val granule = page.readLongLe()
                if (page.readIntLe() == serial && granule > 0L) {
                    streamInfo.sampleCount = granule - preSkip
                    break
                }
            }
            index--
        }
        setDuration(info)
        val duration = streamInfo.duration
        if (streamInfo.bitRate == null && duration > 0L) {
            streamInfo.bitRate = (properties.sourceLength * 8L / duration).toInt()
        }
    }

    /**
     * The comment header after its id: the same layout as FLAC's VORBIS_COMMENT block.
     */
    private suspend fun readComment(packet: ByteArray, idLength: Int, info: MetadataInfo, properties: ReaderProperties) {
        val comment = FlacVorbisComment.readFrom(ByteArraySource(packet, idLength), properties)
        FlacVorbisComment.parseToTag(comment, info.tag)
        info.tag.tagType = "Vorbis Comments"
    }

    private fun setDuration(info: MetadataInfo) {
        val sampleRate = info.streamInfo.sampleRate ?: 0
        if (sampleRate > 0) {
            info.streamInfo.duration = info.streamInfo.sampleCount * 1000L / sampleRate
        }
    }
}

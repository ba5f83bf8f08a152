/*
 * Reads MP3 stream info and tags, either from a URL over HTTP or from a MetaSource. Both paths go
 * through readFront, which consumes a leading ID3v2 tag and scans forward to the first MPEG frame
 * header. It then decodes the sample rate, channels and bit rate, and derives the duration from a
 * Xing/Info or VBRI header, or else from the constant bit rate. Only while tagType is still empty
 * does either path then look for an ID3v1 tag at sourceLength minus TAG_LENGTH.
 */
package com.norvitix.lib.metadata.reader.mp3

import com.norvitix.lib.metadata.ReaderProperties
import com.norvitix.lib.metadata.model.AudioFileType
import com.norvitix.lib.metadata.model.MetadataInfo
import com.norvitix.lib.metadata.reader.MetadataReader
import com.norvitix.lib.metadata.source.ChannelSource
import com.norvitix.lib.metadata.source.MetaSource
import com.norvitix.lib.metadata.util.Http
import com.norvitix.lib.metadata.util.HttpException
import com.norvitix.lib.metadata.util.ReadSizeUtil
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.http.isSuccess
import io.ktor.utils.io.ByteReadChannel
import io.ktor.utils.io.cancel

/**
 * MP3: an ID3v2 tag at the start, the first MPEG audio frame (with a Xing/Info or VBRI header for
 * VBR files), and, when there is no ID3v2 tag, an ID3v1 tag in the last 128 bytes.
 */
class Mp3MetadataReader : MetadataReader {

    override suspend fun read(url: String, httpClient: HttpClient, properties: ReaderProperties): MetadataInfo {
        var sourceLength = properties.sourceLength
        val info = Http.downLoadFile(url, httpClient, ReadSizeUtil.getReadSize(sourceLength)).execute { response ->
            if (!response.status.isSuccess()) {
                throw HttpException(response.status.value)
            }
            // A total length reported by the response replaces properties.sourceLength; it feeds
            // both the CBR duration and the ID3v1 offset.
            sourceLength = Http.getTotalLength(response) ?: sourceLength
            val channel = response.body<ByteReadChannel>()
            try {
                readFront(ChannelSource(channel), sourceLength, properties)
            } finally {
                // The body is abandoned once readFront returns or throws, because it reads only
                // the front of the file.
                channel.cancel()
            }
        }
        // The ID3v1 lookup is skipped when an ID3v2 tag was recorded, or when the known length is
        // shorter than one ID3v1 tag.
        if (info.tag.tagType.isEmpty() && sourceLength >= ID3V1Helper.TAG_LENGTH) {
            // A second GET for the last 128 bytes; a 200 answer is the whole file.
            val start = sourceLength - ID3V1Helper.TAG_LENGTH
            // For example, a sourceLength of 5000000 gives the header "bytes=4999872-".
            Http.downLoadFile(url, httpClient) {
                headers[HttpHeaders.Range] = "bytes=$start-"
            }.execute { response ->
                if (!response.status.isSuccess()) {
                    throw HttpException(response.status.value)
                }
                val channel = response.body<ByteReadChannel>()
                try {
                    val source = ChannelSource(channel)
                    // Any success status other than 206 is taken as a body that starts at offset
                    // 0.
                    if (response.status != HttpStatusCode.PartialContent) {
                        source.skip(start)
                    }
                    ID3V1Helper.readId3v1(source, info.tag, properties)
                } finally {
                    channel.cancel()
                }
            }
        }
        return info
    }

    override suspend fun read(metaSource: MetaSource, properties: ReaderProperties): MetadataInfo {
        val sourceLength = properties.sourceLength
        val info = readFront(metaSource, sourceLength, properties)
        // A sourceLength below TAG_LENGTH makes tagStart negative, so the check below fails and
        // nothing is skipped.
        val tagStart = sourceLength - ID3V1Helper.TAG_LENGTH
        if (info.tag.tagType.isEmpty() && tagStart >= metaSource.getPosition()) {
            metaSource.skip(tagStart - metaSource.getPosition())
            ID3V1Helper.readId3v1(metaSource, info.tag, properties)
        }
        return info
    }

    /**
     * The ID3v2 tag and the first frame; the source is left inside that frame.
     */
    private suspend fun readFront(source: MetaSource, sourceLength: Long, properties: ReaderProperties): MetadataInfo {
        val info = MetadataInfo(AudioFileType.Mp3)
        val head = source.readByteArray(3)
        // Either way, header ends up as four bytes packed big-endian; for example FF FB 90 64
        // gives 0xFFFB9064. After an unsupported ID3v2 version the tag is still skipped, but
        // tagType stays empty.
        var header = if (head.contentEquals(TAG_ID)) {
            if (ID3V2Helper.readId3v2(head, source, info.tag, properties)) {
                info.tag.tagType = "ID3v2"
            }
            source.readInt()
        } else {
            head.fold(0) { acc, b -> (acc shl 8) or (b.toInt() and 0xFF) } shl 8 or (source.readByte().toInt() and 0xFF)
        }
        // Slides a byte at a time to the first valid frame header (past padding or junk).
        var scanned = 0
        while (!isFrameHeader(header)) {
            // The scan gives up after 65536 one-byte slides; running out of data throws from the
            // source first.
            if (scanned++ >= MAX_SYNC_SCAN) {
                throw IllegalStateException("not support header, no MPEG frame found")
            }
            // The shift drops the oldest byte, so header always holds the last four bytes read.
            header = (header shl 8) or (source.readByte().toInt() and 0xFF)
        }
        val audioStart = source.getPosition() - 4
        val version = header ushr 19 and 3 // 3: MPEG 1, 2: MPEG 2, 0: MPEG 2.5
        // Layer bits 3, 2 and 1 map to layers I, II and III; 0 is rejected by isFrameHeader.
        val layer = 4 - (header ushr 17 and 3)
        val mpeg1 = version == 3
        // Indexes 0 and 15 were rejected, so index minus 1 fits the 14 columns; 0xFFFB9064 is MPEG
        // 1 layer III with index 9, which gives 128 kbps.
        val bitRate = BIT_RATES[if (mpeg1) layer - 1 else if (layer == 1) 3 else 4][(header ushr 12 and 0xF) - 1]
        // The MPEG 1 rate is halved for MPEG 2 and quartered for MPEG 2.5 (3 - 0 is capped at 2),
        // so 44100 becomes 22050 or 11025.
        val sampleRate = SAMPLE_RATES[header ushr 10 and 3] shr (3 - version).coerceAtMost(2)
        val mono = header ushr 6 and 3 == 3
        val samplesPerFrame = if (layer == 1) 384 else if (layer == 2 || mpeg1) 1152 else 576
        // For 0xFFFB9064: 1152 / 8 * 128 * 1000 / 44100 = 417 bytes.
        val frameLength = samplesPerFrame / 8 * bitRate * 1000 / sampleRate
        // At most 56 bytes after the header, which covers the VBRI counts at offset 46, and never
        // a negative length.
        val frame = source.readByteArray(minOf(frameLength - 4, 56).coerceAtLeast(0))

        // Xing/Info sits after the side information; VBRI 32 bytes after the header.
        val xing = if (mpeg1) (if (mono) 17 else 32) else (if (mono) 9 else 17)
        var frames = 0L
        var audioBytes = if (sourceLength > audioStart) sourceLength - audioStart else 0L
        if (layer == 3 && text(frame, xing) in setOf("Xing", "Info") && frame.size >= xing + 8) {
            val flags = int(frame, xing + 4)
            var offset = xing + 8
            // Flag 1 marks a frame count and flag 2 a byte count; each present field is read
            // unsigned and moves the offset 4 bytes on.
            if (flags and 1 != 0 && frame.size >= offset + 4) frames = int(frame, offset).toUInt().toLong().also { offset += 4 }
            if (flags and 2 != 0 && frame.size >= offset + 4) audioBytes = int(frame, offset).toUInt().toLong()
        } else if (text(frame, 32) == "VBRI" && frame.size >= 50) {
            // These are the byte count and the frame count, 10 and 14 bytes into the VBRI header.
            audioBytes = int(frame, 42).toUInt().toLong()
            frames = int(frame, 46).toUInt().toLong()
        }

        info.streamInfo.sampleRate = sampleRate
        info.streamInfo.channelCount = if (mono) 1 else 2
        if (frames > 0) {
            info.streamInfo.sampleCount = frames * samplesPerFrame
            // For example, 10000 frames * 1152 = 11520000 samples, which is 261224 ms at 44100 Hz;
            // with 4000000 audio bytes the bit rate is 122 kbps. The coerceAtLeast keeps the
            // division from reaching zero.
            info.streamInfo.duration = info.streamInfo.sampleCount * 1000 / sampleRate
            info.streamInfo.bitRate = if (audioBytes > 0) (audioBytes * 8 / info.streamInfo.duration.coerceAtLeast(1)).toInt() else bitRate
        } else {
            // Constant bit rate: kbps is bits per millisecond.
            info.streamInfo.bitRate = bitRate
            // For example, 4000000 bytes * 8 / 128 = 250000 ms, which is 11025000 samples at 44100
            // Hz.
            info.streamInfo.duration = audioBytes * 8 / bitRate
            info.streamInfo.sampleCount = info.streamInfo.duration * sampleRate / 1000
        }
        return info
    }

    /**
     * 11 sync bits, and no reserved version, layer, bit rate or sample rate.
     */
    private fun isFrameHeader(header: Int): Boolean =
        header ushr 21 == 0x7FF && header ushr 19 and 3 != 1 && header ushr 17 and 3 != 0 &&
            header ushr 12 and 0xF !in setOf(0, 15) && header ushr 10 and 3 != 3

    /**
     * Fewer than 4 bytes left gives "", so the magic checks fail instead of throwing.
     */
    private fun text(data: ByteArray, offset: Int): String =
        if (data.size >= offset + 4) String(data, offset, 4, Charsets.ISO_8859_1) else ""

    /**
     * A big-endian int; callers check the bounds before calling.
     */
    private fun int(data: ByteArray, offset: Int): Int =
        (0 until 4).fold(0) { acc, i -> (acc shl 8) or (data[offset + i].toInt() and 0xFF) }

    companion object {
        val TAG_ID: ByteArray = "ID3".encodeToByteArray()

        private const val MAX_SYNC_SCAN = 64 * 1024

        /**
         * MPEG 1 rates by sample rate index; index 3 is rejected by isFrameHeader.
         */
        private val SAMPLE_RATES = intArrayOf(44100, 48000, 32000)

        /**
         * kbps by bit rate index 1-14: MPEG 1 layers I, II, III; MPEG 2/2.5 layer I; layers II, III.
         */
        private val BIT_RATES = arrayOf(
            intArrayOf(32, 64, 96, 128, 160, 192, 224, 256, 288, 320, 352, 384, 416, 448),
            intArrayOf(32, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320, 384),
            intArrayOf(32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320),
            intArrayOf(32, 48, 56, 64, 80, 96, 112, 128, 144, 160, 176, 192, 224, 256),
            intArrayOf(8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160),
        )
    }
}

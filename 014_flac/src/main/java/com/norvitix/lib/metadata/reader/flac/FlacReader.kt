/*
 * Reads FLAC metadata, either by fetching a leading chunk of a URL over HTTP and passing it back
 * to this reader, or directly from a MetaSource. From a source, it checks the stream marker and
 * reads an ID3v2 tag instead when the file starts with "ID3". Otherwise it walks the metadata
 * blocks in order until one is flagged as last, and fills one shared MetadataInfo with stream
 * details, Vorbis comments and pictures. The bit rate is worked out last, from the bytes that
 * remain after the metadata.
 */
package com.norvitix.lib.metadata.reader.flac

import com.norvitix.lib.metadata.ReaderProperties
import com.norvitix.lib.metadata.model.AudioFileType
import com.norvitix.lib.metadata.model.MetadataInfo
import com.norvitix.lib.metadata.reader.MetadataReader
import com.norvitix.lib.metadata.reader.mp3.ID3V2Helper
import com.norvitix.lib.metadata.source.MetaSource
import com.norvitix.lib.metadata.util.Http
import com.norvitix.lib.metadata.util.Logger
import com.norvitix.lib.metadata.util.ReadSizeUtil
import io.ktor.client.HttpClient
import kotlinx.io.bytestring.ByteString
import kotlinx.io.bytestring.decodeToString

class FlacReader: MetadataReader {

    companion object {
        // "fLa", the first three bytes of the "fLaC" stream marker
        private val MAGIC_HEADER: ByteString = ByteString(102, 76, 97)

        /**
         * The three bytes of an "ID3" prefix.
         */
        private val MAGIC_HEADER_ID3: ByteString = ByteString(73, 68, 51)
    }

    override suspend fun read(url: String, httpClient: HttpClient, properties: ReaderProperties): MetadataInfo {
        val readSize : Int = ReadSizeUtil.getReadSize(properties.sourceLength)
        // The read size depends on the known source length, and this reader is handed over so Http
        // can call back into the source-based read.
        return Http.request(url, httpClient, this, readSize, properties)
    }

    override suspend fun read(metaSource: MetaSource, properties: ReaderProperties): MetadataInfo {
        val mrwFile = MetadataInfo(AudioFileType.Flac)
        var header = metaSource.readByteString(MAGIC_HEADER.size)
        var flacStreamInfo: FlacStreamInfo? = null
        // Any other prefix, or an ID3 tag that fails to read, ends in an IllegalStateException.
        if (header != MAGIC_HEADER) {
            if (header == MAGIC_HEADER_ID3) {
                val readId3v2 = ID3V2Helper.readId3v2(header.toByteArray(), metaSource, mrwFile.tag, properties)
                if (readId3v2) {
                    mrwFile.tag.tagType = "ID3v2"
                    // A file that starts with ID3 returns right here, with no FLAC blocks or
                    // stream info read.
                    return mrwFile
                }
            }
            throw IllegalStateException("not support header ${header.decodeToString()}")
        }

        metaSource.skip(1)  // remaining 'C' of the stream marker

        do {
            // Every block starts with a four-byte header, which FlacHeader turns into a type, a
            // length and a last-block flag.
            header = metaSource.readByteString(4)
            val flacHeader = FlacHeader(header)
            when (flacHeader.blockType) {
                // STREAMINFO
                0 -> {
                    flacStreamInfo = readStreamInfo(metaSource, flacHeader, mrwFile)
                }

                // VORBIS_COMMENT
                4 -> {
                    readVorbisComment(metaSource, mrwFile, properties)
                }

                // PICTURE
                6 -> {
                    FlacVorbisComment.readPicture(metaSource, mrwFile.tag)
                }

                else -> {
                    // Skipping by the declared length leaves the source on the next block header.
                    metaSource.skip(flacHeader.length.toLong())
                }
            }
        } while (!flacHeader.isLastMetadataBlock)

        // The position after the last metadata block is where the audio frames begin.
        val dataStartPosition = metaSource.getPosition()
        // These guards rule out a zero divisor and a negative frame length, and a file without
        // STREAMINFO gets no bit rate.
        if (flacStreamInfo != null && properties.sourceLength > dataStartPosition
            && flacStreamInfo.sampleCount > 0 && flacStreamInfo.sampleRate > 0) {
            val frameLength = properties.sourceLength - dataStartPosition
            // In kbps: 1,000,000 frame bytes at 44100 Hz over 441000 samples gives 8,000,000 ×
            // 44100 / 441000 / 1000 = 800.
            val bitRate = frameLength * 8.0 * flacStreamInfo.sampleRate / flacStreamInfo.sampleCount / 1000.0
            mrwFile.streamInfo.bitRate = bitRate.toInt()
        }

        // This is set even when no comment block was found.
        mrwFile.tag.tagType = "Vorbis Comments"

        return mrwFile
    }

    private suspend fun readStreamInfo(metaSource: MetaSource, flacHeader: FlacHeader, mrwFile: MetadataInfo): FlacStreamInfo {
        // The whole block is read by its declared length before it is parsed.
        val bytes = metaSource.readByteString(flacHeader.length)
        Logger.e("flac stream info:${flacHeader.length}  ${bytes.size}", tag = "flacreader")
        val flacStreamInfo = FlacStreamInfo(bytes)
        mrwFile.streamInfo.sampleRate = flacStreamInfo.sampleRate
        mrwFile.streamInfo.channelCount = flacStreamInfo.channelCount
        mrwFile.streamInfo.bitsPerSample = flacStreamInfo.bits
        mrwFile.streamInfo.sampleCount = flacStreamInfo.sampleCount
        // Duration is in milliseconds, as the other readers give it. For example, 441000 samples
        // at 44100 Hz gives 10,000.
        mrwFile.streamInfo.duration =
            (flacStreamInfo.sampleCount.toFloat() / flacStreamInfo.sampleRate * 1000f).toLong()

        return flacStreamInfo
    }

    private suspend fun readVorbisComment(metaSource: MetaSource, mrwFile: MetadataInfo, properties: ReaderProperties) {
        val comment = FlacVorbisComment.readFrom(metaSource, properties)
        FlacVorbisComment.parseToTag(comment, mrwFile.tag)
    }
}

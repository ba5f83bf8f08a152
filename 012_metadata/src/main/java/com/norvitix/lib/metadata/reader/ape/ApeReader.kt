package com.norvitix.lib.metadata.reader.ape

import com.norvitix.lib.metadata.ReaderProperties
import com.norvitix.lib.metadata.model.ArtworkTagField
import com.norvitix.lib.metadata.model.AudioFileType
import com.norvitix.lib.metadata.model.MetadataInfo
import com.norvitix.lib.metadata.model.MetadataTagField
import com.norvitix.lib.metadata.reader.TwoPartReader
import com.norvitix.lib.metadata.reader.mp3.ID3V1Helper
import com.norvitix.lib.metadata.source.ByteArraySource
import com.norvitix.lib.metadata.source.MetaSource
import com.norvitix.lib.metadata.util.ByteBuffer

/**
 * Monkey's Audio: the "MAC " header at the front, then an APEv2 tag (or else an ID3v1 tag) at the
 * end. All little-endian.
 */
class ApeReader : TwoPartReader() {

    companion object {
        /**
         * Before version 3.98 the header does not give the audio size, so the tags are looked for
         * in this many bytes at the end.
         */
        private const val OLD_TAIL_SIZE = 1024L * 1024L

        private const val FOOTER_LENGTH = 32

        private val FIELDS = mapOf(
            "title" to MetadataTagField.TITLE,
            "artist" to MetadataTagField.ARTIST,
            "album" to MetadataTagField.ALBUM,
            "album artist" to MetadataTagField.ALBUM_ARTIST,
            "albumartist" to MetadataTagField.ALBUM_ARTIST,
            "year" to MetadataTagField.YEAR,
            "genre" to MetadataTagField.GENRE,
            "track" to MetadataTagField.TRACK,
            "disc" to MetadataTagField.DISC_NO,
            "comment" to MetadataTagField.COMMENT,
            "composer" to MetadataTagField.COMPOSER,
            "lyricist" to MetadataTagField.LYRICIST,
            "lyrics" to MetadataTagField.LYRICS,
        )
    }

    override suspend fun readFront(source: MetaSource, properties: ReaderProperties, end: Long): Pair<MetadataInfo, Rest?> {
        val info = MetadataInfo(AudioFileType.Ape)
        val magic = source.readString(4L)
        if (magic != "MAC ") {
            throw IllegalStateException("not support header $magic")
        }
        val version = source.readUShortLe().toInt()
        val streamInfo = info.streamInfo
        val blocksPerFrame: Long
        val finalFrameBlocks: Long
        val totalFrames: Long
        var audioEnd: Long? = null
        if (version >= 3980) {
            // Descriptor: padding, its own length, header, seek table, WAV header, frame data
            // (low and high words), WAV terminating data, MD5; then the header.
            source.skip(2)
            val descriptorBytes = source.readUIntLe().toLong()
            val sizes = List(6) { source.readUIntLe().toLong() }
            audioEnd = descriptorBytes + sizes[0] + sizes[1] + sizes[2] + (sizes[4] shl 32) + sizes[3] + sizes[5]
            source.skip(descriptorBytes - source.getPosition())
            source.skip(4) // compression level, format flags
            blocksPerFrame = source.readUIntLe().toLong()
            finalFrameBlocks = source.readUIntLe().toLong()
            totalFrames = source.readUIntLe().toLong()
            streamInfo.bitsPerSample = source.readUShortLe().toInt()
            streamInfo.channelCount = source.readUShortLe().toInt()
            streamInfo.sampleRate = source.readIntLe()
        } else {
            // Compression level, format flags, channels, rate, WAV header and terminating bytes,
            // total frames, final frame blocks.
            val compressionLevel = source.readUShortLe().toInt()
            val formatFlags = source.readUShortLe().toInt()
            streamInfo.channelCount = source.readUShortLe().toInt()
            streamInfo.sampleRate = source.readIntLe()
            source.skip(8)
            totalFrames = source.readUIntLe().toLong()
            finalFrameBlocks = source.readUIntLe().toLong()
            streamInfo.bitsPerSample = if (formatFlags and 1 != 0) 8 else if (formatFlags and 8 != 0) 24 else 16
            blocksPerFrame = when {
                version >= 3950 -> 73728L * 4
                version >= 3900 || (version >= 3800 && compressionLevel == 4000) -> 73728L
                else -> 9216L
            }
        }
        val sampleRate = streamInfo.sampleRate ?: 0
        if (totalFrames > 0L && sampleRate > 0) {
            streamInfo.sampleCount = (totalFrames - 1) * blocksPerFrame + finalFrameBlocks
            streamInfo.duration = streamInfo.sampleCount * 1000L / sampleRate
            if (properties.sourceLength > 0L && streamInfo.duration > 0L) {
                streamInfo.bitRate = (properties.sourceLength * 8L / streamInfo.duration).toInt()
            }
        }
        val length = properties.sourceLength
        val tailStart = audioEnd ?: maxOf(source.getPosition(), length - OLD_TAIL_SIZE)
        return info to if (length > 0L && tailStart in source.getPosition() until length) {
            Rest(tailStart) { tail, tailProperties ->
                readTags(tail.readByteArray((length - tailStart).toInt()), info, tailProperties)
            }
        } else {
            null
        }
    }

    /**
     * The APEv2 footer ends the tail, or sits just before an ID3v1 tag: "APETAGEX", version, tag
     * size (items and footer), item count, flags, reserved.
     */
    private suspend fun readTags(tail: ByteArray, info: MetadataInfo, properties: ReaderProperties) {
        val id3v1 = tail.size >= ID3V1Helper.TAG_LENGTH &&
            tail.decodeToString(tail.size - ID3V1Helper.TAG_LENGTH, tail.size - ID3V1Helper.TAG_LENGTH + 3) == "TAG"
        val footerEnd = if (id3v1) tail.size - ID3V1Helper.TAG_LENGTH else tail.size
        val footer = footerEnd - FOOTER_LENGTH
        if (footer >= 0 && tail.decodeToString(footer, footer + 8) == "APETAGEX") {
            val buffer = ByteBuffer(tail, footer + 12)
            val size = buffer.readLittleEndianUnsignedIntToInt()
            val count = buffer.readLittleEndianUnsignedIntToInt()
            readItems(ByteBuffer(tail, footerEnd - size), count, info)
            info.tag.tagType = "APEv2"
        } else if (id3v1) {
            ID3V1Helper.readId3v1(ByteArraySource(tail, tail.size - ID3V1Helper.TAG_LENGTH), info.tag, properties)
        }
    }

    /**
     * Each item: value size, flags, a NUL-terminated key, the value. Flag bits 1-2 give the kind:
     * 0 UTF-8 text (values apart by NUL), 1 binary; a binary cover is a file name, NUL, the image.
     */
    private fun readItems(buffer: ByteBuffer, count: Int, info: MetadataInfo) {
        repeat(count) {
            val size = buffer.readLittleEndianUnsignedIntToInt()
            val flags = buffer.readLittleEndianUnsignedIntToInt()
            var key = ""
            var char = buffer.get()
            while (char != 0.toByte()) {
                key += char.toInt().toChar()
                char = buffer.get()
            }
            val value = buffer.readByteArray(size)
            when (flags shr 1 and 3) {
                0 -> value.decodeToString().split('\u0000').forEach {
                    info.tag.add(FIELDS[key.lowercase()] ?: MetadataTagField(key.uppercase()), it, Charsets.UTF_8)
                }
                1 -> if (key.startsWith("Cover Art")) {
                    val nameEnd = value.indexOf(0)
                    val extension = value.decodeToString(0, nameEnd.coerceAtLeast(0)).substringAfterLast('.', "jpeg").lowercase()
                    info.tag.add(ArtworkTagField("image/" + extension.replace("jpg", "jpeg"), value.copyOfRange(nameEnd + 1, size)))
                }
            }
        }
    }
}

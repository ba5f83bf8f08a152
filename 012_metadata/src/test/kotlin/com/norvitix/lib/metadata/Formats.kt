/*
 * Builds small test files of each format in memory, each one 500 ms long and titled "Title", for
 * the reader and OpenTagger tests. The shared helpers cat, le, be and latin join and encode the
 * pieces. The chunk, page and object helpers here add each container's framing, and every builder
 * returns one ByteArray.
 */
package com.norvitix.lib.metadata

import com.norvitix.lib.metadata.Samples.JPEG
import com.norvitix.lib.metadata.Samples.be
import com.norvitix.lib.metadata.Samples.cat
import com.norvitix.lib.metadata.Samples.frame
import com.norvitix.lib.metadata.Samples.id3
import com.norvitix.lib.metadata.Samples.id3v1
import com.norvitix.lib.metadata.Samples.latin
import com.norvitix.lib.metadata.Samples.le
import com.norvitix.lib.metadata.Samples.mpegFrames
import com.norvitix.lib.metadata.Samples.text

/**
 * Small files of every format OpenTagger reads, built in code: 500 ms long and titled "Title".
 */
object Formats {

    /**
     * RIFF chunk: id, 4-byte little-endian data size, the data, and one zero pad byte when the
     * size is odd. The stated size excludes the pad.
     */
    private fun riffChunk(id: String, data: ByteArray) = cat(latin(id), le(data.size.toLong(), 4), data, ByteArray(data.size % 2))

    /**
     * Same framing as riffChunk but with a big-endian size, as AIFF chunks use.
     */
    private fun formChunk(id: String, data: ByteArray) = cat(latin(id), be(data.size.toLong(), 4), data, ByteArray(data.size % 2))

    private fun lengthUtf8(text: String) = text.encodeToByteArray().let { cat(le(it.size.toLong(), 4), it) }

    /**
     * Vorbis comment block: vendor string, entry count, then each entry as a length and UTF-8
     * text.
     */
    fun comments(vararg entries: String) = cat(lengthUtf8("vendor"), le(entries.size.toLong(), 4), *entries.map(::lengthUtf8).toTypedArray())

    fun id3Title() = id3(3, frame(3, "TIT2", text("Title")))

    /** 128 kbps CBR: 8000 bytes of frames. */
    fun mp3() = cat(id3Title(), mpegFrames(19), ByteArray(77))

    /**
     * FLAC metadata block header: the top bit marks the last block, the low bits give the type,
     * and a 3-byte big-endian length follows.
     */
    fun flacBlock(type: Int, last: Boolean, data: ByteArray) = cat(byteArrayOf(((if (last) 0x80 else 0) or type).toByte()), be(data.size.toLong(), 3), data)

    /** STREAMINFO: 44.1 kHz, stereo, 16 bits, 22050 samples. */
    private val STREAM_INFO = cat(be(4096, 2), be(4096, 2), ByteArray(6), be((44100L shl 44) or (1L shl 41) or (15L shl 36) or 22050L, 8), ByteArray(16))

    /**
     * Marker, then the STREAMINFO block. Its packed 64-bit word holds the rate from bit 44,
     * channels less one from bit 41 (1 means 2), bits less one from bit 36 (15 means 16) and 22050
     * samples, which is 500 ms at 44.1 kHz. The comments follow as the last block.
     */
    fun flac() = cat(latin("fLaC"), flacBlock(0, false, STREAM_INFO), flacBlock(4, true, comments("TITLE=Title")))

    /** 8 kHz mono 8-bit PCM, 4000 frames; the title in LIST/INFO before the data, or in an id3 chunk after it. */
    fun wav(id3AfterData: Boolean = false): ByteArray {
        // INFO list with one INAM entry. "Title" is 5 bytes, so riffChunk pads it.
        val info = riffChunk("LIST", cat(latin("INFO"), riffChunk("INAM", latin("Title"))))
        // The fmt chunk gives PCM, 1 channel, 8000 Hz, 8000 bytes/s, block align 1 and 8 bits. The
        // 4000 data bytes are 4000 frames, which is 500 ms.
        val body = cat(
            latin("WAVE"), riffChunk("fmt ", cat(le(1, 2), le(1, 2), le(8000, 4), le(8000, 4), le(1, 2), le(8, 2))),
            if (id3AfterData) ByteArray(0) else info, riffChunk("data", ByteArray(4000)),
            if (id3AfterData) riffChunk("id3 ", id3Title()) else ByteArray(0)
        )
        // The RIFF size counts everything after the size field, "WAVE" included.
        return cat(latin("RIFF"), le(body.size.toLong(), 4), body)
    }

    /** 8 kHz mono 8-bit, 4000 frames; AIFC adds the compression to COMM. The title in NAME, or in an ID3 chunk. */
    fun aiff(aifc: Boolean = false, id3Tag: Boolean = false): ByteArray {
        // 8000 = 1.953125 * 2^12: exponent 16383 + 12, the mantissa's integer bit on top
        val comm = cat(
            be(1, 2), be(4000, 4), be(8, 2), be(16383L + 12, 2), be(8000L shl 51, 8),
            if (aifc) cat(latin("NONE"), byteArrayOf(14), latin("not compressed"), byteArrayOf(0)) else ByteArray(0)
        )
        // SSND holds a 4-byte offset and a 4-byte block size before the 4000 sample bytes, hence
        // 4008. The AIFC compression name is a length byte, 14 characters, and a pad byte that
        // makes it even.
        val body = cat(
            latin(if (aifc) "AIFC" else "AIFF"), formChunk("COMM", comm), formChunk("SSND", ByteArray(4008)),
            if (id3Tag) formChunk("ID3 ", id3Title()) else formChunk("NAME", latin("Title"))
        )
        // The FORM size counts the form type and every chunk.
        return cat(latin("FORM"), be(body.size.toLong(), 4), body)
    }

    /** 2.8224 MHz stereo 1-bit, 1411200 samples a channel; an ID3v2 tag at the metadata pointer, or none. */
    fun dsf(tag: Boolean = true): ByteArray {
        // With no tag, the metadata pointer is 0 and the file ends after the data chunk.
        val id3 = if (tag) id3Title() else ByteArray(0)
        // The tag starts after the DSD chunk (28 bytes), the fmt chunk (52) and the data chunk (a
        // 12-byte header plus 64 bytes, 76), at offset 156. 1411200 samples at 2822400 Hz is 500
        // ms.
        val size = 28L + 52 + 76
        return cat(
            latin("DSD "), le(28, 8), le(size + id3.size, 8), le(if (tag) size else 0, 8),
            latin("fmt "), le(52, 8), le(1, 4), le(0, 4), le(2, 4), le(2, 4), le(2822400, 4), le(1, 4), le(1411200, 8), le(4096, 4), le(0, 4),
            latin("data"), le(76, 8), ByteArray(64), id3
        )
    }

    /**
     * Ogg page: capture pattern, version 0, header type, granule, serial 7, sequence, a zero CRC,
     * segment count, lacing values, then the packet.
     */
    private fun page(type: Int, granule: Long, sequence: Int, packet: ByteArray): ByteArray {
        // Lacing is a run of 255s plus the remainder. The remainder is 0 when the size is a
        // multiple of 255, which marks the packet's end; 300 bytes gives [255, 45].
        val lacing = List(packet.size / 255) { 255 } + packet.size % 255
        return cat(
            latin("OggS"), byteArrayOf(0, type.toByte()), le(granule, 8), le(7, 4), le(sequence.toLong(), 4), ByteArray(4),
            byteArrayOf(lacing.size.toByte()), ByteArray(lacing.size) { lacing[it].toByte() }, packet
        )
    }

    /** Stereo Vorbis (44.1 kHz, 128 kbps nominal), Opus (pre-skip 312) or FLAC in Ogg; the last page ends at 500 ms. */
    fun ogg(codec: String): ByteArray {
        // Each codec supplies its identification header and its comment packet.
        val (head, tags) = when (codec) {
            "vorbis" -> cat(byteArrayOf(1), latin("vorbis"), le(0, 4), byteArrayOf(2), le(44100, 4), le(0, 4), le(128000, 4), le(0, 4), byteArrayOf(-72, 1)) to
                cat(byteArrayOf(3), latin("vorbis"), comments("TITLE=Title"), byteArrayOf(1))
            "opus" -> cat(latin("OpusHead"), byteArrayOf(1, 2), le(312, 2), le(44100, 4), ByteArray(3)) to cat(latin("OpusTags"), comments("TITLE=Title"))
            else -> cat(byteArrayOf(0x7F), latin("FLAC"), byteArrayOf(1, 0), be(1, 2), latin("fLaC"), flacBlock(0, false, STREAM_INFO)) to
                flacBlock(4, true, comments("TITLE=Title"))
        }
        // The last granule sets the length. Opus counts at 48 kHz and adds its 312-sample
        // pre-skip: 24312 - 312 = 24000, which is 500 ms. Vorbis and FLAC use 22050 at 44.1 kHz.
        val end = if (codec == "opus") 24312L else 22050L
        // Header types 2 and 4 mark the first and last page, and the middle page sits at half the
        // length.
        return cat(page(2, 0, 0, head), page(0, 0, 1, tags), page(0, end / 2, 2, ByteArray(300)), page(4, end, 3, ByteArray(300)))
    }

    private fun hex(text: String) = ByteArray(text.length / 2) { text.substring(2 * it, 2 * it + 2).toInt(16).toByte() }

    /**
     * Turns text GUIDs into bytes: the first three groups are reversed to little-endian and the
     * last two kept as written, the inverse of the reader's byte order.
     */
    private fun guid(text: String) = text.split('-').let { g -> cat(hex(g[0]).reversedArray(), hex(g[1]).reversedArray(), hex(g[2]).reversedArray(), hex(g[3] + g[4])) }

    /**
     * ASF object: the GUID, then a 64-bit size that counts the 24 header bytes and the payload.
     */
    private fun asfObject(guid: String, vararg data: ByteArray) = cat(guid(guid), le(24L + data.sumOf { it.size }, 8), *data)

    /**
     * Appends a NUL, so "Title" is 12 bytes and an empty string is 2.
     */
    private fun utf16(text: String) = (text + "\u0000").toByteArray(Charsets.UTF_16LE)

    /** 44.1 kHz stereo 16-bit, 128 kbps, 500 ms after a 3000 ms preroll; album, track (a DWORD) and a cover in the extended description. */
    fun wma(): ByteArray {
        // Extended item: the byte lengths of the name and the value as 16-bit fields, with the
        // value type between them.
        val descriptor = { name: String, type: Int, value: ByteArray -> cat(le(utf16(name).size.toLong(), 2), utf16(name), le(type.toLong(), 2), le(value.size.toLong(), 2), value) }
        // File properties: 35,000,000 × 100 ns less a 3000 ms preroll gives 500 ms. Stream: 16000
        // bytes/s gives 128 kbps. Content description: a 12-byte title and four zero lengths.
        val objects = cat(
            asfObject("8CABDCA1-A947-11CF-8EE4-00C00C205365", ByteArray(40), le(35_000_000, 8), le(0, 8), le(3000, 8), ByteArray(16)),
            asfObject(
                "B7DC0791-A9B7-11CF-8EE6-00C00C205365", guid("F8699E40-5B4D-11CF-A8FD-00805F5C442B"), ByteArray(38),
                le(0x161, 2), le(2, 2), le(44100, 4), le(16000, 4), le(4, 2), le(16, 2), le(0, 2)
            ),
            asfObject("75B22633-668E-11CF-A6D9-00AA0062CE6C", le(12, 2), ByteArray(8), utf16("Title")),
            asfObject(
                "D2D0A440-E307-11D2-97F0-00A0C95EA850", le(3, 2), descriptor("WM/AlbumTitle", 0, utf16("Album")), descriptor("WM/TrackNumber", 3, le(7, 4)),
                descriptor("WM/Picture", 1, cat(byteArrayOf(3), le(JPEG.size.toLong(), 4), utf16("image/jpeg"), utf16(""), JPEG))
            )
        )
        // Header object: 30 bytes of its own (GUID, size, count 4, two reserved bytes) plus the
        // four objects.
        return cat(guid("75B22630-668E-11CF-A6D9-00AA0062CE6C"), le(30L + objects.size, 8), le(4, 4), byteArrayOf(1, 2), objects)
    }

    /** 44.1 kHz stereo 16-bit, one frame of 22050 blocks. Version 3.99: an APEv2 tag (title, cover) before an ID3v1; 3.97: an ID3v1 only. */
    fun ape(newHeader: Boolean = true): ByteArray {
        // Both versions hold one frame of 22050 blocks at 44.1 kHz, which is 500 ms.
        val audio = ByteArray(100)
        if (!newHeader) {
            return cat(latin("MAC "), le(3970, 2), le(2000, 2), le(0, 2), le(2, 2), le(44100, 4), le(0, 4), le(0, 4), le(1, 4), le(22050, 4), audio, id3v1("Title", "Artist", 1, 0))
        }
        // APEv2 item: value size, flags, key, NUL, value. Flags 2 marks the cover as binary.
        val item = { key: String, flags: Int, value: ByteArray -> cat(le(value.size.toLong(), 4), le(flags.toLong(), 4), latin(key), byteArrayOf(0), value) }
        // The cover value is a file name, a NUL, then the image bytes.
        val items = cat(item("Title", 0, latin("Title")), item("Cover Art (Front)", 2, cat(latin("cover.jpg"), byteArrayOf(0), JPEG)))
        // The APEv2 footer size counts the items and the 32-byte footer. The trailing ID3v1
        // carries a different title, "Other", while ReadersTest expects "Title".
        return cat(
            latin("MAC "), le(3990, 2), le(0, 2), le(52, 4), le(24, 4), le(0, 4), le(0, 4), le(audio.size.toLong(), 4), le(0, 4), le(0, 4), ByteArray(16),
            le(2000, 2), le(0, 2), le(73728, 4), le(22050, 4), le(1, 4), le(16, 2), le(2, 2), le(44100, 4), audio,
            items, latin("APETAGEX"), le(2000, 4), le(items.size + 32L, 4), le(2, 4), le(0, 4), ByteArray(8), id3v1("Other", "Artist", 1, 0)
        )
    }
}

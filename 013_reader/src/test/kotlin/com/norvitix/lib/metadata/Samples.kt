/*
 * Builds small, byte-exact audio files and tag structures in memory for tests, and serves them
 * from a local Ktor server. The primitive helpers be, le, latin and syncSafe make single fields,
 * and cat joins them. The higher builders (id3, frame, box, m4a, mpegFrames, id3v1) nest these, so
 * every size field is computed from the content it wraps. FileServer records each request's Range
 * header and all its headers, so a test can assert what a reader asked for.
 */
package com.norvitix.lib.metadata

import com.norvitix.lib.metadata.model.MetadataInfo
import com.norvitix.lib.metadata.model.MetadataTagField
import com.norvitix.lib.metadata.model.StringTagField
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.server.cio.CIO
import io.ktor.server.engine.embeddedServer
import io.ktor.server.response.header
import io.ktor.server.response.respondBytes
import io.ktor.server.routing.get
import io.ktor.server.routing.routing
import io.ktor.util.toMap
import kotlinx.coroutines.runBlocking

/**
 * Casts every value to StringTagField, so use it only for text fields; an artwork field would
 * throw ClassCastException.
 */
fun MetadataInfo.values(field: MetadataTagField) = tag.get(field).map { (it as StringTagField).value }

/**
 * Small audio files built in code, shared with 014's tests through the test-jar.
 */
object Samples {

    val JPEG = byteArrayOf(-1, -40, -1, -32, 0, 16, 74, 70, 73, 70, 0, -1, -39)

    /**
     * Writes the low count bytes of value, most significant first, and drops any higher bits. For
     * example, be(1032, 4) gives 00 00 04 08.
     */
    fun be(value: Long, count: Int) = ByteArray(count) { (value shr (8 * (count - 1 - it))).toByte() }

    fun le(value: Long, count: Int) = be(value, count).reversedArray()

    fun latin(text: String) = text.toByteArray(Charsets.ISO_8859_1)

    fun cat(vararg parts: ByteArray) = parts.fold(ByteArray(0)) { acc, part -> acc + part }

    /**
     * Keeps 7 bits per byte with the top bit clear, so only values below 2^28 fit. For example,
     * 300 = 2*128 + 44 gives 00 00 02 2C.
     */
    fun syncSafe(n: Int) = ByteArray(4) { (n shr (7 * (3 - it)) and 0x7F).toByte() }

    /** An ID3v2 tag of the given major version around the frames. */
    fun id3(version: Int, vararg frames: ByteArray, flags: Int = 0): ByteArray {
        val body = cat(*frames)
        // The header is "ID3", the major version, revision 0, the flags, then the sync-safe size
        // of the body. That size excludes the 10-byte header.
        return cat(latin("ID3"), byteArrayOf(version.toByte(), 0, flags.toByte()), syncSafe(body.size), body)
    }

    /** A frame header in the form of each version: 2.2 3-byte sizes, 2.3 plain, 2.4 sync-safe. */
    fun frame(version: Int, id: String, data: ByteArray, flags: Int = 0): ByteArray = when (version) {
        // Version 2.2 frames carry no flags field.
        2 -> cat(latin(id), be(data.size.toLong(), 3), data)
        3 -> cat(latin(id), be(data.size.toLong(), 4), be(flags.toLong(), 2), data)
        else -> cat(latin(id), syncSafe(data.size), be(flags.toLong(), 2), data)
    }

    /**
     * The leading encoding byte 3 marks UTF-8 text.
     */
    fun text(value: String) = cat(byteArrayOf(3), value.encodeToByteArray())

    /**
     * The layout is encoding 0, the NUL-terminated MIME, picture type 3, the NUL-terminated
     * description, then the image bytes.
     */
    fun apic(image: ByteArray) = cat(byteArrayOf(0), latin("image/jpeg"), byteArrayOf(0, 3), latin("cover"), byteArrayOf(0), image)

    /** Inserts 0x00 after every 0xFF. */
    fun unsync(data: ByteArray) = cat(*data.map { if (it.toInt() == -1) byteArrayOf(-1, 0) else byteArrayOf(it) }.toTypedArray())

    /** MPEG 1 layer III frames, 128 kbps, 44.1 kHz, stereo, 417 bytes each; a Xing frame first when xingFrames > 0. */
    fun mpegFrames(count: Int, xingFrames: Int = 0): ByteArray {
        val header = byteArrayOf(-1, -5, -112, 0)
        // The Xing header sits after 32 zero bytes. Flags 3 say that both the frame count and the
        // byte count follow, and the byte count is xingFrames*417.
        val xing = if (xingFrames > 0) cat(ByteArray(32), latin("Xing"), be(3, 4), be(xingFrames.toLong(), 4), be(xingFrames * 417L, 4)) else ByteArray(0)
        // copyOf pads each frame with zeros to exactly 417 bytes; only the first frame carries the
        // Xing data.
        return cat(*Array(count) { cat(header, if (it == 0) xing else ByteArray(0)).copyOf(417) })
    }

    /**
     * The fields total 128 bytes: 3+30+30+30+4+28, then a zero byte, the track byte and the genre
     * byte.
     */
    fun id3v1(title: String, artist: String, track: Int, genre: Int) = cat(
        latin("TAG"), latin(title).copyOf(30), latin(artist).copyOf(30), latin("Album").copyOf(30),
        latin("2001"), ByteArray(28), byteArrayOf(0, track.toByte(), genre.toByte())
    )

    fun box(type: String, vararg content: ByteArray): ByteArray {
        val body = cat(*content)
        // The 32-bit size includes the 8-byte header, so box("mdat", ByteArray(1000)) is 1008
        // bytes.
        return cat(be(8L + body.size, 4), latin(type), body)
    }

    /**
     * A data atom holds a type indicator (1 for text, 0 for binary, 13 for JPEG), then 4 zero
     * locale bytes, then the payload.
     */
    private fun item(type: String, dataType: Int, payload: ByteArray) = box(type, box("data", be(dataType.toLong(), 4), be(0, 4), payload))

    /** An M4A of 2.5 s (AAC entry, 44.1 kHz stereo) with iTunes items, a cover and a reverse-DNS item. */
    fun m4a(moovFirst: Boolean): ByteArray {
        val hdlr = { type: String -> box("hdlr", ByteArray(8), latin(type), ByteArray(13)) }
        // The fields are 6 reserved bytes, data reference index 1, 8 reserved bytes, 2 channels
        // and 16-bit samples. Then come 4 more bytes and a 16.16 fixed-point sample rate of 44100.
        val mp4a = box("mp4a", ByteArray(6), be(1, 2), ByteArray(8), be(2, 2), be(16, 2), ByteArray(4), be(44100L shl 16, 4))
        val trak = box(
            "trak", box("tkhd", ByteArray(12), be(1, 4), ByteArray(4), be(2500, 4), ByteArray(60)),
            box(
                "mdia", box("mdhd", ByteArray(12), be(44100, 4), be(110250, 4), ByteArray(4)), hdlr("soun"),
                box("minf", box("stbl", box("stsd", ByteArray(4), be(1, 4), mp4a)))
            )
        )
        val ilst = box(
            "ilst", item("©nam", 1, "Title".encodeToByteArray()), item("©ART", 1, "Artist".encodeToByteArray()),
            item("trkn", 0, cat(be(0, 2), be(3, 2), be(10, 2), be(0, 2))), item("disk", 0, cat(be(0, 2), be(1, 2), be(2, 2))),
            item("gnre", 0, be(18, 2)), item("covr", 13, JPEG),
            box("----", box("mean", ByteArray(4), latin("com.apple.iTunes")), box("name", ByteArray(4), latin("LYRICIST")), box("data", be(1, 4), be(0, 4), latin("Writer")))
        )
        // mvhd has timescale 1000 and duration 2500. The meta box has 4 version/flag bytes before
        // its hdlr.
        val moov = box("moov", box("mvhd", ByteArray(12), be(1000, 4), be(2500, 4), ByteArray(80)), trak, box("udta", box("meta", ByteArray(4), hdlr("mdir"), ilst)))
        // Brand, minor version and compatible brands make ftyp exactly 24 bytes.
        val ftyp = box("ftyp", latin("M4A "), ByteArray(4), latin("M4A isom"))
        val mdat = box("mdat", ByteArray(1000))
        // With moovFirst false, a streaming reader has to get past mdat to reach moov.
        return if (moovFirst) cat(ftyp, moov, mdat) else cat(ftyp, mdat, moov)
    }

    /** Serves bytes on 127.0.0.1: honours Range with 206 when ranges is set, else answers 200 with everything. */
    class FileServer(private val bytes: ByteArray, ranges: Boolean) : AutoCloseable {
        /**
         * Holds null for a request that sent no Range header.
         */
        val rangesAsked = mutableListOf<String?>()
        val headersAsked = mutableListOf<Map<String, List<String>>>()
        private val server = embeddedServer(CIO, port = 0, host = "127.0.0.1") {
            routing {
                get("/{name}") {
                    val range = call.request.headers[HttpHeaders.Range]
                    rangesAsked += range
                    headersAsked += call.request.headers.toMap()
                    // Without ranges, or when no Range header is sent, the whole file is answered
                    // with 200.
                    if (!ranges || range == null) return@get call.respondBytes(bytes)
                    val (from, to) = range.removePrefix("bytes=").split('-')
                    // An open-ended "1032-" has an empty end, which becomes the last index. An end
                    // past the file is clamped as well: "bytes=0-12582911" on 1796 bytes ends at
                    // 1795.
                    val end = minOf(to.toLongOrNull() ?: Long.MAX_VALUE, bytes.size - 1L).toInt()
                    // Http.getTotalLength reads the total after the '/' on a 206.
                    call.response.header(HttpHeaders.ContentRange, "bytes $from-$end/${bytes.size}")
                    call.respondBytes(bytes.copyOfRange(from.toInt(), end + 1), status = HttpStatusCode.PartialContent)
                }
            }
        }.start()
        /**
         * Port 0 lets the system choose a free port, and resolvedConnectors reports which one it
         * chose.
         */
        val url = "http://127.0.0.1:${runBlocking { server.engine.resolvedConnectors().first().port }}/file"

        /**
         * Waits 100 ms as a grace period, then stops after at most 2000 ms.
         */
        override fun close() = server.stop(100, 2000)
    }
}

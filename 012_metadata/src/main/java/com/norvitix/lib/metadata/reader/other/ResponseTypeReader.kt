package com.norvitix.lib.metadata.reader.other

import com.norvitix.lib.metadata.OpenTagger
import com.norvitix.lib.metadata.ReaderProperties
import com.norvitix.lib.metadata.model.AudioFileType
import com.norvitix.lib.metadata.model.MetadataInfo
import com.norvitix.lib.metadata.reader.MetadataReader
import com.norvitix.lib.metadata.source.MetaSource
import com.norvitix.lib.metadata.util.Http
import com.norvitix.lib.metadata.util.HttpException
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import io.ktor.utils.io.ByteReadChannel
import io.ktor.utils.io.cancel
import io.ktor.utils.io.readBuffer
import kotlinx.io.readByteArray

/**
 * For a stream whose suffix ("strm") does not tell its format: the format comes from the answer's
 * Content-Type, else from the first bytes, and that format's reader reads it. A .strm text file
 * holds the stream's URL, which is followed once over HTTP; a local one can't be fetched.
 */
class ResponseTypeReader : MetadataReader {

    companion object {
        private const val PROBE_SIZE = 4096

        private val CONTENT_TYPES = mapOf(
            "audio/mpeg" to AudioFileType.Mp3,
            "audio/mp3" to AudioFileType.Mp3,
            "audio/flac" to AudioFileType.Flac,
            "audio/x-flac" to AudioFileType.Flac,
            "audio/ape" to AudioFileType.Ape,
            "audio/x-ape" to AudioFileType.Ape,
            "audio/mp4" to AudioFileType.M4a,
            "audio/x-m4a" to AudioFileType.M4a,
            "video/mp4" to AudioFileType.Mp4,
            "audio/wav" to AudioFileType.Wav,
            "audio/x-wav" to AudioFileType.Wav,
            "audio/wave" to AudioFileType.Wav,
            "audio/vnd.wave" to AudioFileType.Wav,
            "audio/dsf" to AudioFileType.Dsf,
            "audio/x-dsf" to AudioFileType.Dsf,
            "audio/ogg" to AudioFileType.Ogg,
            "application/ogg" to AudioFileType.Ogg,
            "audio/opus" to AudioFileType.Ogg,
            "audio/x-ms-wma" to AudioFileType.Wma,
            "audio/aiff" to AudioFileType.Aiff,
            "audio/x-aiff" to AudioFileType.Aiff,
        )

        /**
         * The type the first bytes name, or null.
         */
        private fun typeOf(head: ByteArray): AudioFileType? {
            val text = String(head, 0, minOf(head.size, 12), Charsets.ISO_8859_1)
            return when {
                text.startsWith("ID3") -> AudioFileType.Mp3
                text.startsWith("fLaC") -> AudioFileType.Flac
                text.startsWith("MAC ") -> AudioFileType.Ape
                text.startsWith("RIFF") -> AudioFileType.Wav
                text.startsWith("DSD ") -> AudioFileType.Dsf
                text.startsWith("OggS") -> AudioFileType.Ogg
                text.startsWith("FORM") -> AudioFileType.Aiff
                text.startsWith("\u0030\u0026\u00B2\u0075") -> AudioFileType.Wma
                text.length >= 8 && text.substring(4, 8) == "ftyp" -> AudioFileType.M4a
                // An MPEG audio frame sync without a tag before it
                head.size >= 2 && head[0] == 0xFF.toByte() && head[1].toInt() and 0xE0 == 0xE0 -> AudioFileType.Mp3
                else -> null
            }
        }
    }

    override suspend fun read(url: String, httpClient: HttpClient, properties: ReaderProperties): MetadataInfo {
        var (type, head) = probe(url, httpClient)
        var target = url
        var targetProperties = properties
        if (type == null) {
            // A .strm text: the first line is the stream's URL, of its own length.
            target = head.decodeToString().lineSequence().map { it.trim() }.firstOrNull { it.isNotEmpty() } ?: ""
            if (!target.startsWith("http://") && !target.startsWith("https://")) {
                throw IllegalStateException("not support header ${target.take(16)}")
            }
            type = probe(target, httpClient).first ?: throw IllegalStateException("unknown type of $target")
            targetProperties = properties.copy(sourceLength = -1L)
        }
        return OpenTagger.read(type.suffix, target, httpClient, targetProperties).getOrThrow()
    }

    /**
     * The peeked first bytes pick the reader, which reads the source from where it stands.
     */
    override suspend fun read(metaSource: MetaSource, properties: ReaderProperties): MetadataInfo {
        val head = metaSource.peek().readByteArray(12)
        val type = typeOf(head) ?: throw IllegalStateException(
            "not support header ${head.decodeToString().trim()}; a .strm holding a URL is read with the URL"
        )
        return OpenTagger.read(type.suffix, metaSource, properties).getOrThrow()
    }

    /**
     * The type the Content-Type names, else the first bytes' type; and those bytes.
     */
    private suspend fun probe(url: String, httpClient: HttpClient): Pair<AudioFileType?, ByteArray> =
        Http.downLoadFile(url, httpClient, PROBE_SIZE).execute { response ->
            if (!response.status.isSuccess()) {
                throw HttpException(response.status.value)
            }
            val channel = response.body<ByteReadChannel>()
            try {
                val head = channel.readBuffer(PROBE_SIZE.toLong()).readByteArray()
                val contentType = response.contentType()?.withoutParameters()?.toString()?.lowercase()
                (CONTENT_TYPES[contentType] ?: typeOf(head)) to head
            } finally {
                channel.cancel()
            }
        }
}

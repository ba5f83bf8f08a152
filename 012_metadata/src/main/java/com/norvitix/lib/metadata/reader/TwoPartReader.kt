package com.norvitix.lib.metadata.reader

import com.norvitix.lib.metadata.ReaderProperties
import com.norvitix.lib.metadata.model.MetadataInfo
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
 * A format read in two parts: the front, then the rest from an offset the front names (tags or
 * the last page at the end, chunks after the audio data). A local source skips forward to the
 * offset; over HTTP the rest comes from a second GET with `Range: bytes=<offset>-`.
 */
abstract class TwoPartReader : MetadataReader {

    /**
     * Where the rest starts, and how it is read once the source stands there.
     */
    class Rest(val offset: Long, val read: suspend (source: MetaSource, properties: ReaderProperties) -> Unit)

    /**
     * Reads the front; end is the file offset where the bytes at hand stop (Long.MAX_VALUE for a
     * local source). Returns the info and the rest to read, or null when it is all read.
     */
    protected abstract suspend fun readFront(source: MetaSource, properties: ReaderProperties, end: Long): Pair<MetadataInfo, Rest?>

    override suspend fun read(metaSource: MetaSource, properties: ReaderProperties): MetadataInfo {
        val (info, rest) = readFront(metaSource, properties, Long.MAX_VALUE)
        if (rest != null) {
            metaSource.skip(rest.offset - metaSource.getPosition())
            rest.read(metaSource, properties)
        }
        return info
    }

    override suspend fun read(url: String, httpClient: HttpClient, properties: ReaderProperties): MetadataInfo {
        var length = properties.sourceLength
        val (info, rest) = get(url, httpClient, 0L, ReadSizeUtil.getReadSize(length)) { source, total, end ->
            length = total ?: length
            readFront(source, properties.copy(sourceLength = length), end)
        }
        if (rest != null) {
            get(url, httpClient, rest.offset, 0) { source, _, _ -> rest.read(source, properties.copy(sourceLength = length)) }
        }
        return info
    }

    /**
     * One GET from offset (the first readSize bytes when offset is 0). The body is read from a
     * source at that file offset: a 200 answer, the whole file, is skipped up to it. block gets the
     * file's total length when the answer tells it and the offset where the body stops.
     */
    private suspend fun <T> get(
        url: String,
        httpClient: HttpClient,
        offset: Long,
        readSize: Int,
        block: suspend (MetaSource, Long?, Long) -> T
    ): T = Http.downLoadFile(url, httpClient, readSize) {
        if (offset > 0L) {
            headers[HttpHeaders.Range] = "bytes=$offset-"
        }
    }.execute { response ->
        if (!response.status.isSuccess()) {
            throw HttpException(response.status.value)
        }
        val channel = response.body<ByteReadChannel>()
        try {
            val partial = response.status == HttpStatusCode.PartialContent
            val source = ChannelSource(channel, if (partial) offset else 0L)
            source.skip(offset - source.getPosition())
            // "bytes <first>-<last>/<total>"
            val end = if (partial) {
                response.headers[HttpHeaders.ContentRange]?.substringAfter('-')?.substringBefore('/')?.toLongOrNull()?.plus(1)
            } else {
                null
            }
            block(source, Http.getTotalLength(response), end ?: Long.MAX_VALUE)
        } finally {
            channel.cancel()
        }
    }
}

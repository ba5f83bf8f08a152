/*
 * Holds a registry of metadata readers keyed by file suffix, filled once when the object is first
 * used, and runs the matching reader against either a MetaSource or a URL fetched with a
 * caller-supplied ktor HttpClient. Both read overloads lowercase the suffix before lookup and wrap
 * either the reader's result or any Exception it throws in a Result. An unknown suffix gives a
 * failure instead of a throw. setDefaultRequestHeader keeps this object and Http pointing at the
 * same header map.
 */
package com.norvitix.lib.metadata

import com.norvitix.lib.metadata.model.AudioFileType
import com.norvitix.lib.metadata.model.MetadataInfo
import com.norvitix.lib.metadata.reader.MetadataReader
import com.norvitix.lib.metadata.reader.aif.AifReader
import com.norvitix.lib.metadata.reader.ape.ApeReader
import com.norvitix.lib.metadata.reader.dsf.DsfReader
import com.norvitix.lib.metadata.reader.flac.FlacReader
import com.norvitix.lib.metadata.reader.mp3.Mp3MetadataReader
import com.norvitix.lib.metadata.reader.mp4.Mp4Reader
import com.norvitix.lib.metadata.reader.ogg.OggReader
import com.norvitix.lib.metadata.reader.other.ResponseTypeReader
import com.norvitix.lib.metadata.reader.wav.WavReader
import com.norvitix.lib.metadata.reader.wma.WmaReader
import com.norvitix.lib.metadata.source.MetaSource
import com.norvitix.lib.metadata.util.Http
import io.ktor.client.HttpClient

object OpenTagger {

    /**
     * Replaced whole by setDefaultRequestHeader, never merged. Http sends the same map with every
     * request the readers make.
     */
    internal var defaultRequestHeaders = emptyMap<String, String>()

    /**
     * Both assignments are needed because the readers' requests go through Http's copy, while this
     * object's copy is kept for internal callers.
     */
    fun setDefaultRequestHeader(headers: Map<String, String>) {
        this.defaultRequestHeaders = headers
        Http.defaultRequestHeaders = headers
    }

    /**
     * Each format gets its own reader instance, even where M4a reuses Mp4Reader and the three Aif
     * suffixes reuse AifReader.
     */
    private val reads = HashMap<String, MetadataReader>()
    init {
        reads[AudioFileType.Mp3.suffix] = Mp3MetadataReader()
        reads[AudioFileType.Flac.suffix] = FlacReader()
        reads[AudioFileType.Ape.suffix] = ApeReader()
        reads[AudioFileType.Mp4.suffix] = Mp4Reader()
        reads[AudioFileType.M4a.suffix] = Mp4Reader()
        reads[AudioFileType.Wav.suffix] = WavReader()
        reads[AudioFileType.Dsf.suffix] = DsfReader()
        reads[AudioFileType.Ogg.suffix] = OggReader()
        reads[AudioFileType.Wma.suffix] = WmaReader()
        reads[AudioFileType.Aif.suffix] = AifReader()
        reads[AudioFileType.Aiff.suffix] = AifReader()
        reads[AudioFileType.Aifc.suffix] = AifReader()
        // This key is a literal rather than an AudioFileType suffix; because lookups lowercase the
        // input, both "STRM" and "strm" reach ResponseTypeReader.
        reads["strm"] = ResponseTypeReader()
    }

    suspend fun read(
        suffix: String,
        metaSource: MetaSource,
        properties: ReaderProperties
    ): Result<MetadataInfo> {
        val reader = reads[suffix.lowercase()]
        return if (reader != null) {
            // Reader errors come back as Result.failure rather than thrown, so callers check
            // isFailure rather than catching.
            try {
                Result.success(reader.read(
                    metaSource = metaSource,
                    properties = properties
                ))
            } catch (e: Exception) {
                Result.failure(e)
            }
        } else {
            // The message keeps the caller's original casing, so a call with "XYZ" reports "suffix
            // XYZ reader not found".
            Result.failure(IllegalArgumentException("suffix $suffix reader not found"))
        }
    }

    /**
     * The reader fetches the data itself with the given client; OpenTagger never creates or closes
     * the client.
     */
    suspend fun read(
        suffix: String,
        url: String,
        httpClient: HttpClient,
        properties: ReaderProperties
    ): Result<MetadataInfo> {
        val reader = reads[suffix.lowercase()]
        return if (reader != null) {
            try {
                Result.success(reader.read(
                    url = url,
                    httpClient = httpClient,
                    properties = properties
                ))
            } catch (e: Exception) {
                Result.failure(e)
            }
        } else {
            Result.failure(IllegalArgumentException("suffix $suffix reader not found"))
        }
    }
}

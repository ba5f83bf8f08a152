package com.norvitix.lib.metadata.reader

import com.norvitix.lib.metadata.ReaderProperties
import com.norvitix.lib.metadata.model.MetadataInfo
import com.norvitix.lib.metadata.source.MetaSource
import io.ktor.client.HttpClient

/**
 * One reader per format. Both calls throw when the data is not of the reader's format.
 */
interface MetadataReader {

    suspend fun read(url: String, httpClient: HttpClient, properties: ReaderProperties): MetadataInfo

    suspend fun read(metaSource: MetaSource, properties: ReaderProperties): MetadataInfo
}

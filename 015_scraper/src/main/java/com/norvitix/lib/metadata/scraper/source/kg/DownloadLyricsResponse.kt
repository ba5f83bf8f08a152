/*
 * Serializable holder for the content field of a lyrics download response.
 */
package com.norvitix.lib.metadata.scraper.source.kg

import kotlinx.serialization.Serializable

@Serializable
internal data class DownloadLyricsResponse(
    val content: String
)

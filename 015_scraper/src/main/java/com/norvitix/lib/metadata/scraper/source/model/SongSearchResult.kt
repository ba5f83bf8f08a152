package com.norvitix.lib.metadata.scraper.source.model

/**
 * One song found on a service. `duration` is in milliseconds; `private` holds service-specific
 * values such as the Spotify URI.
 */
data class SongSearchResult(
    val id: String,
    val title: String,
    val artist: String,
    val album: String,
    val duration: Long,
    val coverUrl: String? = null,
    val source: Source,
    val private: Map<String, String> = emptyMap()
)

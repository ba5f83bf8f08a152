package com.norvitix.lib.metadata.scraper.artist.spotifyweb

/**
 * Holds one track's search result fields, including the cover image URL and duration.
 */
data class SpotifyTrackInfo(
    val id: String,
    val title: String,
    val artist: String,
    val album: String,
    val duration: Long,
    val coverUrl: String, // 封面图 URL
    val uri: String
)

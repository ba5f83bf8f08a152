/*
 * Models Deezer's track-search answer; each hit nests its artist and album as objects that hold
 * only a name or a title.
 */
package com.norvitix.lib.metadata.scraper.artist.deezer

import kotlinx.serialization.Serializable

/**
 * Answer of Deezer's track search; `duration` is in seconds.
 */
@Serializable
data class DeezerTrackResponse(
    val data: List<DeezerTrack> = emptyList()
)

/**
 * Every field is required, so a hit that lacks one makes the whole answer fail to decode.
 */
@Serializable
data class DeezerTrack(
    val id: Long,
    val title: String,
    val duration: Int,
    val artist: DeezerTrackArtist,
    val album: DeezerTrackAlbum
)

@Serializable
data class DeezerTrackArtist(val name: String)

@Serializable
data class DeezerTrackAlbum(val title: String)

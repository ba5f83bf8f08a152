/*
 * Models Spotify search answers: a type that was not requested leaves its page null, and a page
 * without `items` decodes as empty, so callers chain safe calls down to the first hit.
 */
package com.norvitix.lib.metadata.scraper.artist.spotify

import kotlinx.serialization.Serializable

/**
 * Answer of Spotify's `/v1/search`: one page per requested type.
 */
@Serializable
data class SearchResponse(
    val artists: SpotifyPage<SpotifyArtist>? = null,
    val tracks: SpotifyPage<SpotifyTrack>? = null
)

/**
 * A generic page shared by artist and track results; only `items` is read.
 */
@Serializable
data class SpotifyPage<T>(val items: List<T> = emptyList())

@Serializable
data class SpotifyImage(val url: String)

/**
 * `images` defaults to empty, so artist entries without pictures still decode.
 */
@Serializable
data class SpotifyArtist(
    val id: String,
    val name: String,
    val images: List<SpotifyImage> = emptyList()
)

@Serializable
data class SpotifyAlbum(
    val name: String,
    val images: List<SpotifyImage> = emptyList()
)

/**
 * `duration_ms` is already in milliseconds and is compared with the wanted duration as is.
 */
@Serializable
data class SpotifyTrack(
    val id: String,
    val name: String,
    val uri: String,
    val duration_ms: Long,
    val artists: List<SpotifyArtist> = emptyList(),
    val album: SpotifyAlbum
)

/*
 * Models Deezer's artist-search answer; a missing `data` array decodes as an empty list of
 * artists.
 */
package com.norvitix.lib.metadata.scraper.artist.deezer

import kotlinx.serialization.Serializable

/**
 * Answer of Deezer's artist search.
 */
@Serializable
data class DeezerResponse(
    val data: List<DeezerArtist> = emptyList()
)

/**
 * `picture_big` is required, while `picture_xl` may be absent and then stays null.
 */
@Serializable
data class DeezerArtist(
    val id: Long,
    val name: String,
    val picture_big: String,
    val picture_xl: String? = null
)

/*
 * Finds an artist's cover image URL by running an artist search on Spotify and taking the first
 * image of the first match.
 */
package com.norvitix.lib.metadata.scraper.artist.spotify

import com.norvitix.lib.metadata.scraper.artist.ArtistProvider

import io.ktor.client.HttpClient

class SpotifyArtistProvider(val httpClient: HttpClient) : ArtistProvider {

    private val spotifyApi = SpotifyApi(httpClient, SpotifyTokenStore(httpClient))

    override val name: String
        get() = "Spotify"

    override val isEnabled: Boolean
        get() = true

    override suspend fun getCover(name: String): Result<String> {
        return runCatching {
            // Asks for up to three artists in the HK market starting at offset zero, but only the
            // first is used.
            val result = spotifyApi.search(name, "artist", "HK", "3", "0")
            // A null response, no artists or no images all become a failed Result, as does any
            // HttpException from search.
            return@runCatching result?.artists?.items?.firstOrNull()?.images?.firstOrNull()?.url ?: throw Exception("Spotify search artist failed")
        }
    }
}

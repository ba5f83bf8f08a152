/*
 * Adapts SpotifyApi's artist cover search to the ArtistProvider contract, turning a null result or
 * any thrown error into a failed Result instead of letting it propagate.
 */
package com.norvitix.lib.metadata.scraper.artist.spotifyweb

import com.norvitix.lib.metadata.scraper.artist.ArtistProvider
import io.ktor.client.HttpClient

class SpotifyArtistProviderWeb(val httpClient: HttpClient): ArtistProvider {
    private val spotifyApi = SpotifyApi(httpClient)

    override val name: String = "SpotifyWeb"

    override val isEnabled: Boolean = true

    override suspend fun getCover(name: String): Result<String> {
        try {
            val cover = spotifyApi.searchArtistCover(name)
            // A null cover means the search returned nothing usable; it becomes a failure so
            // callers only handle the Result.
            return if (cover != null) {
                Result.success(cover)
            } else {
                Result.failure(Exception("Spotify search artist failed"))
            }
        } catch (e: Throwable) {
            return Result.failure(e)
        }
    }
}

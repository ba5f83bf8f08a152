/*
 * Searches the Spotify API with a bearer token taken from the web player's token endpoint. Each
 * search fetches a token or reuses it, sends the query and decodes a SearchResponse with
 * sourceJson. searchArtistCover reads the first picture of the first artist. searchTrack picks the
 * track whose duration is nearest, using closestTo. Nothing here catches errors, so HTTP failures
 * reach the caller as HttpException.
 */
package com.norvitix.lib.metadata.scraper.artist.spotifyweb

import com.norvitix.lib.metadata.scraper.artist.spotify.SearchResponse
import com.norvitix.lib.metadata.scraper.source.closestTo
import com.norvitix.lib.metadata.scraper.source.getText
import com.norvitix.lib.metadata.scraper.source.sourceJson
import io.ktor.client.HttpClient
import io.ktor.client.request.header
import io.ktor.client.request.parameter
import kotlinx.serialization.Serializable

/**
 * Spotify search without app credentials, through the web player's anonymous token.
 * A non-2xx answer throws [com.norvitix.lib.metadata.scraper.HttpException].
 */
class SpotifyApi(private val httpClient: HttpClient) {

    /**
     * `accessTokenExpirationTimestampMs` is an absolute epoch-millisecond time and is compared
     * directly with the clock.
     */
    @Serializable
    private data class WebToken(val accessToken: String, val accessTokenExpirationTimestampMs: Long)

    /**
     * Shared by every search on this instance; it is replaced only once the stored expiry has
     * passed.
     */
    private var token: WebToken? = null

    private suspend fun accessToken(): String {
        token?.takeIf { System.currentTimeMillis() < it.accessTokenExpirationTimestampMs }?.let { return it.accessToken }
        // A non-2xx answer throws here through getText, so a search fails before it queries
        // anything.
        val text = httpClient.getText("https://open.spotify.com/get_access_token") {
            parameter("reason", "transport")
            parameter("productType", "web_player")
        }
        return sourceJson.decodeFromString<WebToken>(text).also { token = it }.accessToken
    }

    /**
     * `limit` caps the number of hits: 1 for artist pictures and 10 for tracks.
     */
    private suspend fun search(q: String, type: String, limit: Int): SearchResponse {
        val bearer = accessToken()
        val text = httpClient.getText("https://api.spotify.com/v1/search") {
            parameter("q", q)
            parameter("type", type)
            parameter("limit", limit)
            header("Authorization", "Bearer $bearer")
        }
        return sourceJson.decodeFromString(text)
    }

    /** The first image of the first artist found, or null. */
    suspend fun searchArtistCover(name: String): String? =
        search(name, "artist", 1).artists?.items?.firstOrNull()?.images?.firstOrNull()?.url

    /** The track closest to `duration` (ms), or null. */
    suspend fun searchTrack(title: String, artist: String, duration: Long?): SpotifyTrackInfo? {
        // Field filters narrow the query; "Harbour Lights" by "Nora Vale" becomes "track:Harbour
        // Lights artist:Nora Vale".
        val items = search("track:$title artist:$artist", "track", 10).tracks?.items.orEmpty()
        // A null or non-positive duration takes the first hit; otherwise only hits less than 10
        // 000 ms away count, and the nearest of them wins.
        val track = items.closestTo(duration) { it.duration_ms } ?: return null
        // Several artists are joined with ", ", and an album without images gives an empty
        // coverUrl rather than null.
        return SpotifyTrackInfo(
            id = track.id,
            title = track.name,
            artist = track.artists.joinToString(", ") { it.name },
            album = track.album.name,
            duration = track.duration_ms,
            coverUrl = track.album.images.firstOrNull()?.url.orEmpty(),
            uri = track.uri
        )
    }
}

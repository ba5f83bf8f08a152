/*
 * Looks up a track through its own Spotify web API client and maps it into a search result tagged
 * with the SP source, keeping the track URI in the private map. A missing track, a blank cover or
 * any other error fails the Result.
 */
package com.norvitix.lib.metadata.scraper.song.spotifyweb

import com.norvitix.lib.metadata.scraper.artist.spotifyweb.SpotifyApi
import com.norvitix.lib.metadata.scraper.song.SongInfoProvider
import com.norvitix.lib.metadata.scraper.source.model.SongSearchResult
import com.norvitix.lib.metadata.scraper.source.model.Source
import io.ktor.client.HttpClient

class SpotifySongInfoProviderWeb(httpClient: HttpClient) : SongInfoProvider {

    private val spotifyApi = SpotifyApi(httpClient)

    override val name = "SpotifyWeb"

    override val isEnabled: Boolean
        get() = true

    override suspend fun getInfo(
        id: String,
        title: String,
        artist: String,
        duration: Long?
    ): Result<SongSearchResult> {
        // runCatching turns every thrown error, including the two checks below, into a failed
        // Result.
        return runCatching {
            val track = spotifyApi.searchTrack(title, artist, duration)
                ?: error("Spotify web song is null")
            // A track without a cover URL is rejected rather than returned.
            check(track.coverUrl.isNotBlank()) { "Spotify web song cover is empty" }
            SongSearchResult(
                id = track.id,
                title = track.title,
                artist = track.artist,
                album = track.album,
                duration = track.duration,
                coverUrl = track.coverUrl,
                source = Source.SP,
                private = mapOf("spotifyUri" to track.uri)
            )
        }
    }
}

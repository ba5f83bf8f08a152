/*
 * Looks up song details and artist cover images on Deezer through a DeezerApi built on the given
 * HTTP client. Songs are found by searching title plus artist and matching on duration, and covers
 * by searching the artist name. Both methods turn any exception, including no match, into a failed
 * Result instead of throwing.
 */
package com.norvitix.lib.metadata.scraper.artist.deezer

import com.norvitix.lib.metadata.scraper.artist.ArtistProvider
import com.norvitix.lib.metadata.scraper.song.SongInfoProvider
import com.norvitix.lib.metadata.scraper.source.model.SongSearchResult
import com.norvitix.lib.metadata.scraper.source.model.Source

import io.ktor.client.HttpClient

import kotlin.math.abs

class DeezerArtistProvider(
    httpClient: HttpClient
) : ArtistProvider, SongInfoProvider {
    
    private val deezerApi = DeezerApi(httpClient)

    override val name: String = "Deezer"
    override val isEnabled: Boolean = true

    override suspend fun getInfo(
        id: String,
        title: String,
        artist: String,
        duration: Long?
    ): Result<SongSearchResult> {
        return runCatching {
            val response = deezerApi.searchTrack("$title $artist", 5) ?: throw IllegalStateException("Song not found")
            // The expected duration is in milliseconds and item durations are in seconds, so items
            // are scaled by 1000. For example, 215000 and a 210-second item differ by 5000 and
            // match. A null or non-positive duration just takes the first result.
            val track = if (duration != null && duration > 0) {
                // Accept the first track within 10 seconds of the expected duration
                response.data.find { item ->
                    abs(item.duration * 1000L - duration) < 10 * 1000L
                }
            } else {
                response.data.firstOrNull()
            }
            
            val bestTrack = track ?: throw IllegalStateException("Song not found")
            
            SongSearchResult(
                id = bestTrack.id.toString(),
                title = bestTrack.title,
                artist = bestTrack.artist.name,
                album = bestTrack.album.title,
                duration = bestTrack.duration * 1000L,
                source = Source.DZ
            )
        }
    }

    override suspend fun getCover(name: String): Result<String> {
        return runCatching {
            val response = deezerApi.searchArtist(name)
            // A null response, null data and an empty list all fail the same way, with "Artist not
            // found".
            val artist = response?.data?.firstOrNull() ?: throw IllegalStateException("Artist not found")
            artist.picture_xl ?: artist.picture_big
        }
    }
}

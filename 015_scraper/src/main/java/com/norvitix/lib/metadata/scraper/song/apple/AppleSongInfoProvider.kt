/*
 * Adapts the Apple Music source to the song info contract: it searches with a title-artist query
 * and wraps the best match, a null match or any thrown Exception in a Result.
 */
package com.norvitix.lib.metadata.scraper.song.apple

import com.norvitix.lib.metadata.scraper.song.SongInfoProvider
import com.norvitix.lib.metadata.scraper.source.apple.AppleMusicSource
import com.norvitix.lib.metadata.scraper.source.model.SongSearchResult

class AppleSongInfoProvider(
    private val appleMusicSource: AppleMusicSource
) : SongInfoProvider {

    override val name: String = "Apple"
    override val isEnabled: Boolean = true

    override suspend fun getInfo(
        id: String,
        title: String,
        artist: String,
        duration: Long?
    ): Result<SongSearchResult> {
        return try {
            // For title "Hello" and artist "Adele" the query is "Hello-Adele"; id is not used.
            val query = "$title-$artist"
            val result = appleMusicSource.searchBestSong(query, duration)
            result?.let { Result.success(it) }
                ?: Result.failure(Exception("AppleMusic song is null"))
        } catch (e: Exception) {
            Result.failure(e)
        }
    }
}

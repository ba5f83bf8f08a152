/*
 * Adapts the KuGou source to the song info contract, searching with the same title-artist query
 * and returning its best match as a Result.
 */
package com.norvitix.lib.metadata.scraper.song.kg

import com.norvitix.lib.metadata.scraper.song.SongInfoProvider
import com.norvitix.lib.metadata.scraper.source.kg.KGSource
import com.norvitix.lib.metadata.scraper.source.model.SongSearchResult

class KuGouSongInfoProvider(
    val kuGou: KGSource
) : SongInfoProvider {

    companion object {
        const val NAME = "KG"
    }

    override val name: String = NAME
    override val isEnabled: Boolean = true

    override suspend fun getInfo(
        id: String,
        title: String,
        artist: String,
        duration: Long?
    ): Result<SongSearchResult> {
        return try {
            val query = "$title-$artist"
            val result = kuGou.searchBestSong(query, duration)
            // A null match is thrown and then caught below, so it ends as a failed Result;
            // catching Throwable rather than Exception also turns Errors into failures.
            result?.let { Result.success(it) } ?: throw Exception("Kugou song is null")
        } catch (e: Throwable) {
            Result.failure(e)
        }
    }

}

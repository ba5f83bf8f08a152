/*
 * Fetches song info from KGSource by joining title and artist with a hyphen and letting
 * searchBestSong choose a match, optionally using the expected duration. A null match becomes a
 * failed Result, and so does any exception thrown by the search.
 */
package com.norvitix.lib.metadata.scraper.song.kg

import com.norvitix.lib.metadata.scraper.song.SongInfoProvider
import com.norvitix.lib.metadata.scraper.source.kg.KGSource
import com.norvitix.lib.metadata.scraper.source.model.SongSearchResult

class KuGouSongInfoProvider(val kuGou: KGSource) : SongInfoProvider {
    companion object {
        const val NAME = "KG"
    }
    override val name: String = NAME

    override val isEnabled: Boolean
        get() = true

    override suspend fun getInfo(
        id: String,
        title: String,
        artist: String,
        duration: Long?
    ): Result<SongSearchResult> = runCatching {
        val query = "$title-$artist"
        kuGou.searchBestSong(query, duration) ?: throw Exception("Kugou song is null")
    }
}

/*
 * Searches KuGou's mobile API and picks the song version nearest a wanted duration. Durations in
 * the answer are in seconds; they are turned into milliseconds both for matching and for the
 * result. getText makes a non-2xx status throw HttpException.
 */
package com.norvitix.lib.metadata.scraper.source.kg

import com.norvitix.lib.metadata.scraper.source.closestTo
import com.norvitix.lib.metadata.scraper.source.getText
import com.norvitix.lib.metadata.scraper.source.model.SongSearchResult
import com.norvitix.lib.metadata.scraper.source.model.Source
import com.norvitix.lib.metadata.scraper.source.sourceJson
import io.ktor.client.HttpClient
import io.ktor.client.request.parameter
import kotlinx.serialization.Serializable

/**
 * 酷狗: song search on the mobile API. `duration` in the answer is in seconds.
 */
class KGSource(private val httpClient: HttpClient) {

    /**
     * A missing `data` object reads as no songs.
     */
    @Serializable
    private data class SearchResponse(val data: Data? = null)

    @Serializable
    private data class Data(val info: List<Song> = emptyList())

    /**
     * `album_name` defaults to empty, but `duration` is required, so a hit without it makes the
     * whole answer fail to decode.
     */
    @Serializable
    private data class Song(
        val hash: String,
        val songname: String,
        val singername: String,
        val album_name: String = "",
        val duration: Long
    )

    /**
     * 根据关键词和时长获取最匹配的歌曲
     */
    suspend fun searchBestSong(keyword: String, duration: Long?): SongSearchResult? {
        /**
         * Asks for the first page, with up to 20 hits.
         */
        val text = httpClient.getText("http://mobilecdn.kugou.com/api/v3/search/song") {
            parameter("format", "json")
            parameter("keyword", keyword)
            parameter("page", 1)
            parameter("pagesize", 20)
        }
        val songs = sourceJson.decodeFromString<SearchResponse>(text).data?.info.orEmpty()
        /**
         * A 262-second hit is matched as 262 000 ms, which is 500 ms from a wanted 262 500.
         */
        val song = songs.closestTo(duration) { it.duration * 1000 } ?: return null
        /**
         * The hash serves as the id, and no cover URL is set.
         */
        return SongSearchResult(
            id = song.hash,
            title = song.songname,
            artist = song.singername,
            album = song.album_name,
            duration = song.duration * 1000,
            source = Source.KG
        )
    }
}

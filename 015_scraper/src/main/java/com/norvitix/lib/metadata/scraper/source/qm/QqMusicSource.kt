/*
 * Searches QQ Music for songs and fetches lyrics for the best match. getLyrics first calls
 * searchBestSong, then queries the lyric endpoint by songmid and decodes the base64 text.
 * Durations in the answer are seconds and become milliseconds both for matching and in the result.
 * Every request uses getText, so a non-2xx status throws HttpException.
 */
package com.norvitix.lib.metadata.scraper.source.qm

import com.norvitix.lib.metadata.scraper.source.closestTo
import com.norvitix.lib.metadata.scraper.source.getText
import com.norvitix.lib.metadata.scraper.source.model.SongSearchResult
import com.norvitix.lib.metadata.scraper.source.model.Source
import com.norvitix.lib.metadata.scraper.source.sourceJson
import io.ktor.client.HttpClient
import io.ktor.client.request.header
import io.ktor.client.request.parameter
import kotlinx.serialization.Serializable
import kotlin.io.encoding.Base64

/**
 * QQ 音乐: song search and base64 LRC lyrics. `interval` in the answer is in seconds.
 */
class QqMusicSource(private val httpClient: HttpClient) {

    /**
     * A null `data` level, a null `song` level or a missing list all read as no songs.
     */
    @Serializable
    private data class SearchResponse(val data: Data? = null)

    @Serializable
    private data class Data(val song: SongList? = null)

    @Serializable
    private data class SongList(val list: List<Song> = emptyList())

    @Serializable
    private data class Singer(val name: String)

    /**
     * Singers, album name and album mid default to empty, but `interval` is required.
     */
    @Serializable
    private data class Song(
        val songmid: String,
        val songname: String,
        val singer: List<Singer> = emptyList(),
        val albumname: String = "",
        val albummid: String = "",
        val interval: Long
    )

    @Serializable
    private data class LyricResponse(val lyric: String = "")

    /**
     * 根据关键词和时长获取最匹配的歌曲
     */
    suspend fun searchBestSong(keyword: String, duration: Long?): SongSearchResult? {
        /**
         * Asks for the first page, with up to 20 hits.
         */
        val text = httpClient.getText("https://c.y.qq.com/soso/fcgi-bin/client_search_cp") {
            parameter("w", keyword)
            parameter("format", "json")
            parameter("p", 1)
            parameter("n", 20)
        }
        val songs = sourceJson.decodeFromString<SearchResponse>(text).data?.song?.list.orEmpty()
        /**
         * An interval of 262 s is matched as 262 000 ms.
         */
        val song = songs.closestTo(duration) { it.interval * 1000 } ?: return null
        /**
         * Singers are joined with ", ", so an empty list gives "". An empty albummid leaves
         * coverUrl null; otherwise the mid is placed into the picture URL.
         */
        return SongSearchResult(
            id = song.songmid,
            title = song.songname,
            artist = song.singer.joinToString(", ") { it.name },
            album = song.albumname,
            duration = song.interval * 1000,
            coverUrl = song.albummid.takeIf { it.isNotEmpty() }
                ?.let { "https://y.gtimg.cn/music/photo_new/T002R300x300M000$it.jpg" },
            source = Source.QM
        )
    }

    /**
     * 获取歌词: the LRC text of the best match, or null when there is no song or no lyric.
     */
    suspend fun getLyrics(title: String, artist: String, duration: Long): String? {
        // The search keyword is the title, then a space, then the artist; a duration of 0 or less
        // takes the first hit.
        val song = searchBestSong("$title $artist", duration) ?: return null
        val text = httpClient.getText("https://c.y.qq.com/lyric/fcgi-bin/fcg_query_lyric_new.fcg") {
            parameter("songmid", song.id)
            parameter("format", "json")
            // With nobase64 set to 0, the lyric field is treated as base64 below.
            parameter("nobase64", 0)
            header("Referer", "https://y.qq.com/")
        }
        val lyric = sourceJson.decodeFromString<LyricResponse>(text).lyric
        // An empty lyric means none. Otherwise the base64 is decoded and the bytes are read as
        // UTF-8; malformed base64 throws IllegalArgumentException.
        return if (lyric.isEmpty()) null else Base64.decode(lyric).decodeToString()
    }
}

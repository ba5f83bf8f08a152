/*
 * Declares the suspend operations a music source offers: a best-match lookup by keyword and
 * optional duration, a lyrics fetch, and artist and song searches.
 */
package com.norvitix.lib.metadata.scraper.source

import com.norvitix.lib.metadata.scraper.source.model.SongSearchResult

interface SearchSource {
    /**
     * 根据关键词和时长获取最匹配的歌曲
     */
    suspend fun searchBestSong(keyword: String, duration: Long?): SongSearchResult?
    /**
     * 获取歌词
     */
    suspend fun getLyrics(title: String, artist: String, duration: Long?): LyricsResult?
    suspend fun searchArtists(keyword: String): List<Artist>
    suspend fun searchSongs(keyword: String): List<SongSearchResult>
}

package com.norvitix.lib.metadata.scraper.lyric

/**
 * Looks up LRC lyrics; "no match" is reported as a failure. `duration` is in milliseconds.
 */
interface LyricsProvider {

    /** 数据源名称 */
    val name: String

    /** 是否启用该数据源 */
    val isEnabled: Boolean

    suspend fun getLyrics(
        id: String,
        title: String,
        artist: String,
        duration: Int,
        album: String?
    ): Result<String>
}

package com.norvitix.lib.metadata.scraper.song

import com.norvitix.lib.metadata.scraper.source.model.SongSearchResult

/**
 * getInfo returns a non-null Result, so "no match" must be reported as a failure.
 */
interface SongInfoProvider {

    /** 数据源名称 */
    val name: String

    /** 是否启用该数据源 */
    val isEnabled: Boolean

    /**
     * 根据歌曲信息获取歌曲对应的数据
     * @param id 歌曲标识
     * @param title 歌曲名
     * @param artist 艺术家
     * @param duration 歌曲时长
     */
    suspend fun getInfo(
        id: String,
        title: String,
        artist: String,
        duration: Long?
    ): Result<SongSearchResult>

}

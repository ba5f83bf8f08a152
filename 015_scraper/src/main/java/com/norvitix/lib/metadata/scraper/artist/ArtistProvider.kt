package com.norvitix.lib.metadata.scraper.artist

/**
 * Looks up an artist picture; "no match" is reported as a failure.
 */
interface ArtistProvider {

    /** 数据源名称 */
    val name: String

    /** 是否启用该数据源 */
    val isEnabled: Boolean

    /**
     * 根据艺术家名获取图片 URL
     */
    suspend fun getCover(name: String): Result<String>
}

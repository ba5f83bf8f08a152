/*
 * Serializable file-list reply; errno and has_more are integers, and missing fields fall back to
 * their defaults.
 */
package com.norvitix.lib.driver.baidu

import kotlinx.serialization.Serializable

@Serializable
data class BaiduFileResponse(
    val errno: Int = 0,
    val errmsg: String? = null,
    val list: List<BaiduDriveItem>? = null,
    val has_more: Int = 0
)

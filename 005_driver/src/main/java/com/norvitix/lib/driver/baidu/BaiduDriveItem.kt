/*
 * One file or folder of a listing, search or filemetas reply; times are in seconds and isdir 1
 * marks a folder. Every field has a default.
 */
package com.norvitix.lib.driver.baidu

import kotlinx.serialization.Serializable

@Serializable
data class BaiduDriveItem(
    val fs_id: Long = 0,
    val path: String? = null,
    val server_filename: String? = null,
    val size: Long = 0,
    val isdir: Int = 0,
    val server_ctime: Long = 0,
    val server_mtime: Long = 0
)

/*
 * One entry of a folder listing; fc "0" marks a folder, times are epoch values.
 */
package com.norvitix.lib.driver.x115

import kotlinx.serialization.Serializable

@Serializable
data class X115FileItem(
    val fid: String,
    val pid: String = "",
    val fc: String,
    val fn: String,
    val uppt: Long = 0,
    val uet: Long = 0,
    val utime: Long = 0,
    val fs: Long? = null,
    val pc: String? = null
)

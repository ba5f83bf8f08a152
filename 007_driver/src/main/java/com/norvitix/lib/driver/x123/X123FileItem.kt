/*
 * One entry of a 123 cloud listing: type 1 is a folder, trashed != 0 is in the trash, times are
 * "yyyy-MM-dd HH:mm:ss".
 */
package com.norvitix.lib.driver.x123

import kotlinx.serialization.Serializable

@Serializable
data class X123FileItem(
    val fileId: Long,
    val filename: String,
    val type: Int,
    val size: Long? = null,
    val createAt: String? = null,
    val updateAt: String? = null,
    val trashed: Int = 0,
)

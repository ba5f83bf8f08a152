/*
 * Folder listing reply: the folder's ancestors and one page of its entries.
 */
package com.norvitix.lib.driver.x115

import kotlinx.serialization.Serializable

@Serializable
data class X115FileListResponse(
    val state: Boolean = false,
    val code: Int = 0,
    val message: String? = null,
    val path: List<X115FilePath>? = null,
    val data: List<X115FileItem>? = null
)

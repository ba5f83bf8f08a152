/*
 * One page of a 123 cloud folder listing; lastFileId is the offset of the next page, -1 at the end.
 */
package com.norvitix.lib.driver.x123

import kotlinx.serialization.Serializable

@Serializable
data class X123FileListResponse(
    val code: Int,
    val message: String? = null,
    val data: Data? = null,
) {
    @Serializable
    data class Data(
        val lastFileId: Long? = null,
        val fileList: List<X123FileItem>? = null,
    )
}

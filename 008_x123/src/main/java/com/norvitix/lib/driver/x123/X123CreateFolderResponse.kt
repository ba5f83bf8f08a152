/*
 * Reply of the 123 cloud mkdir call; the new folder's id is dirID, or fileID where that is sent.
 */
package com.norvitix.lib.driver.x123

import kotlinx.serialization.Serializable

@Serializable
data class X123CreateFolderResponse(
    val code: Int,
    val message: String? = null,
    val data: Data? = null,
) {
    @Serializable
    data class Data(
        val dirID: Long? = null,
        val fileID: Long? = null,
    )
}

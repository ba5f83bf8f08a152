/*
 * Reply of the 123 cloud upload_complete call, carrying the new file's id.
 */
package com.norvitix.lib.driver.x123

import kotlinx.serialization.Serializable

@Serializable
data class X123UploadFinishResponse(
    val code: Int,
    val message: String? = null,
    val data: Data? = null,
) {
    @Serializable
    data class Data(
        val fileID: Long? = null,
    )
}

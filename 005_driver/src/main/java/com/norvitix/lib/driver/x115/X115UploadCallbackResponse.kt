/*
 * Storage PUT reply, relayed from the callback, carrying the new file's id.
 */
package com.norvitix.lib.driver.x115

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class X115UploadCallbackResponse(
    val code: Int = 0,
    val data: X115UploadCallbackData? = null
)

@Serializable
data class X115UploadCallbackData(
    @SerialName("file_id") val fileId: String? = null
)

/*
 * Folder creation reply: the new folder's name and id.
 */
package com.norvitix.lib.driver.x115

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every field has a default, so a reply lacking state, code, message or data still decodes, with
 * data left null.
 */
@Serializable
data class X115CreateFolderResponse(
    val state: Boolean = false,
    val code: Int = 0,
    val message: String? = null,
    val data: X115CreateFolderData? = null
)

/**
 * Neither field has a default, so a data object without file_name or file_id fails to decode.
 */
@Serializable
data class X115CreateFolderData(
    @SerialName("file_name") val fileName: String,
    @SerialName("file_id") val fileId: String
)

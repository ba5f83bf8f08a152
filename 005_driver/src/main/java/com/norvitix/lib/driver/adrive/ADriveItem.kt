/*
 * One file or folder of a listing; times are ISO-8601 instants and type is "file" or "folder".
 */
package com.norvitix.lib.driver.adrive

import kotlinx.serialization.Serializable

@Serializable
data class ADriveItem(
    val drive_id: String,
    val file_id: String,
    val parent_file_id: String? = null,
    val name: String,
    val type: String,
    val size: Long? = null,
    val created_at: String,
    val updated_at: String
)

/*
 * One file or folder metadata; ".tag" is "file" or "folder" and client_modified an ISO-8601 instant.
 */
package com.norvitix.lib.driver.dropbox

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class DropboxDriveItem(
    @SerialName(".tag") val tag: String = "",
    val name: String,
    val id: String,
    val path_display: String,
    val size: Long = 0,
    val client_modified: String? = null
)

/*
 * One page of a folder listing, with the cursor that continues it while has_more is true.
 */
package com.norvitix.lib.driver.dropbox

import kotlinx.serialization.Serializable

@Serializable
data class DropboxDriveFileResponse(
    val entries: List<DropboxDriveItem>? = null,
    val cursor: String? = null,
    val has_more: Boolean = false
)

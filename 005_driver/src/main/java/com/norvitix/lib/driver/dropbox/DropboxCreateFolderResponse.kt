/*
 * Reply to creating a folder: the new folder's metadata.
 */
package com.norvitix.lib.driver.dropbox

import kotlinx.serialization.Serializable

@Serializable
data class DropboxCreateFolderResponse(
    val metadata: DropboxDriveItem
)

/*
 * Body of a folder listing request; a null cursor is left out by the shared json.
 */
package com.norvitix.lib.driver.dropbox

import kotlinx.serialization.Serializable

@Serializable
data class DropboxFileListRequest(
    val limit: Int,
    val path: String,
    val recursive: Boolean,
    val cursor: String? = null
)

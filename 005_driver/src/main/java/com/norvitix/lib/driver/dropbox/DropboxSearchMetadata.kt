/*
 * Decodes a search result's ".tag" key and optional drive item, each defaulting when missing.
 */
package com.norvitix.lib.driver.dropbox

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class DropboxSearchMetadata(
    @SerialName(".tag")val tag: String = "",
    val metadata: DropboxDriveItem? = null
)

/*
 * Decodes one path entry from JSON, mapping the keys file_id and file_name to properties.
 */
package com.norvitix.lib.driver.x115

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class X115FileDetailPath(
    @SerialName("file_id")
    val fileId: String,
    @SerialName("file_name")
    val fileName: String
)

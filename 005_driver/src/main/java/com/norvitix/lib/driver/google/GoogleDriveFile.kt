/*
 * Holds one file's metadata decoded by kotlinx.serialization; only mimeType, id and name must be
 * present.
 */
package com.norvitix.lib.driver.google

import kotlinx.serialization.Serializable

/**
 * A missing size decodes as 0, the same as an empty file.
 */
@Serializable
data class GoogleDriveFile(
    val mimeType: String,
    val id: String,
    val name: String,
    val createdTime: String? = null,
    val modifiedTime: String? = null,
    val size: Long = 0L,
    val parents: List<String>? = null
)

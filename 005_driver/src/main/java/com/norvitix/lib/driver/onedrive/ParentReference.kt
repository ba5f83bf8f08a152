/*
 * Where a OneDrive item sits: its drive, parent id and parent path.
 */
package com.norvitix.lib.driver.onedrive

import kotlinx.serialization.Serializable

@Serializable
data class ParentReference(
    val driveId: String? = null,
    val id: String? = null,
    val path: String? = null
)

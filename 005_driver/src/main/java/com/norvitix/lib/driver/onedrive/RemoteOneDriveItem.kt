/*
 * Remote facet of a OneDrive item shared from another drive.
 */
package com.norvitix.lib.driver.onedrive

import kotlinx.serialization.Serializable

@Serializable
data class RemoteOneDriveItem(
    val id: String? = null,
    val parentReference: ParentReference? = null
)

/*
 * Folder facet of a OneDrive item.
 */
package com.norvitix.lib.driver.onedrive

import kotlinx.serialization.Serializable

@Serializable
data class OneDriveFolder(val childCount: Int = 0)

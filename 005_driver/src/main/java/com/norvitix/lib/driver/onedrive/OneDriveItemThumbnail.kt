/*
 * One thumbnail set of a OneDrive item.
 */
package com.norvitix.lib.driver.onedrive

import kotlinx.serialization.Serializable

@Serializable
data class OneDriveItemThumbnail(val id: String? = null)

/*
 * File facet of a OneDrive item.
 */
package com.norvitix.lib.driver.onedrive

import kotlinx.serialization.Serializable

@Serializable
data class OneDriveFile(val mimeType: String? = null)

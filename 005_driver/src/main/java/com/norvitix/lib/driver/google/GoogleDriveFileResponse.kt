/*
 * One page of a files listing, with the token of the next page when there is one.
 */
package com.norvitix.lib.driver.google

import kotlinx.serialization.Serializable

@Serializable
data class GoogleDriveFileResponse(
    val files: List<GoogleDriveFile>? = null,
    val nextPageToken: String? = null
)

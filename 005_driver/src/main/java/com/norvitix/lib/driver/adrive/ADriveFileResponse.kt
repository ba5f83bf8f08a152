/*
 * One page of a listing; a null or empty next_marker ends it.
 */
package com.norvitix.lib.driver.adrive

import kotlinx.serialization.Serializable

@Serializable
data class ADriveFileResponse(
    val items: List<ADriveItem> = emptyList(),
    val next_marker: String? = null
)

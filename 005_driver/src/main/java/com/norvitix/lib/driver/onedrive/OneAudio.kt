/*
 * Audio facet of a OneDrive item; duration in milliseconds.
 */
package com.norvitix.lib.driver.onedrive

import kotlinx.serialization.Serializable

@Serializable
data class OneAudio(
    val album: String? = null,
    val artist: String? = null,
    val title: String? = null,
    val duration: Long = 0
)

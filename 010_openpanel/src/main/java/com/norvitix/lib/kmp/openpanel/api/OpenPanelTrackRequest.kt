/*
 * Serializable request body that pairs a type string with a track payload under fixed JSON keys.
 */
package com.norvitix.lib.kmp.openpanel.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
internal data class OpenPanelTrackRequest(
    @SerialName("type")
    val type: String,
    @SerialName("payload")
    val payload: TrackPayloadDto,
)

/*
 * Serializable identify request body that pairs a type tag with its payload.
 */
package com.norvitix.lib.kmp.openpanel.api

import kotlinx.serialization.Serializable

@Serializable
internal data class OpenPanelIdentifyRequest(
    val type: String,
    val payload: IdentifyPayloadDto,
)

/*
 * Serializable numeric request body that pairs a type tag with its numeric payload.
 */
package com.norvitix.lib.kmp.openpanel.api

import kotlinx.serialization.Serializable

@Serializable
internal data class OpenPanelNumericRequest(
    val type: String,
    val payload: NumericPayloadDto,
)

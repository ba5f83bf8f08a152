/*
 * Serializable payload pairing a profile and property with an optional integer value, which is
 * null when absent.
 */
package com.norvitix.lib.kmp.openpanel.api

import kotlinx.serialization.Serializable

@Serializable
data class NumericPayloadDto(
    val profileId: String,
    val property: String,
    val value: Int? = null,
)

/*
 * Serializable request that wraps an alias payload together with a type string.
 */
package com.norvitix.lib.kmp.openpanel.api

import kotlinx.serialization.Serializable

@Serializable
data class OpenPanelAliasRequest(
    val type: String,
    val payload: AliasPayloadDto,
)

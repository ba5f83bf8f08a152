/*
 * JSON body of an alias request, linking an alias to a profile.
 */
package com.norvitix.lib.kmp.openpanel.api

import kotlinx.serialization.Serializable

@Serializable
data class AliasPayloadDto(
    val profileId: String,
    val alias: String,
)

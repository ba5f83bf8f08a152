/*
 * JSON body of an identify request: the profile, its optional name, email and avatar fields, and
 * its remaining custom properties.
 */
package com.norvitix.lib.kmp.openpanel.api

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

@Serializable
internal data class IdentifyPayloadDto(
    val profileId: String,
    val firstName: String? = null,
    val lastName: String? = null,
    val email: String? = null,
    val avatar: String? = null,
    val properties: JsonObject? = null,
)

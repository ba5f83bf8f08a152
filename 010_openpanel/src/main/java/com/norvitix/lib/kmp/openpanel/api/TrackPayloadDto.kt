/*
 * Holds the JSON body of one tracked event, which kotlinx.serialization writes under fixed keys.
 */
package com.norvitix.lib.kmp.openpanel.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/**
 * Only name is required; the other fields default to null, so an event can be built from its name
 * alone.
 */
@Serializable
internal data class TrackPayloadDto(
    @SerialName("name")
    val name: String,
    @SerialName("properties")
    val properties: JsonObject? = null,
    @SerialName("profileId")
    val profileId: String? = null,
    @SerialName("groups")
    val groups: List<String>? = null,
)

/*
 * Builds the JSON request body string for each kind of OpenPanelPayload. encodePayloadToJson picks
 * a request DTO for the payload subtype, tags it with one of the type constants, and encodes it
 * with openPanelJson. Free-form properties pass through mapToJsonObject, which uses
 * anyToJsonElement to turn arbitrary Kotlin values into JSON, recursing through nested maps and
 * iterables. Blank optional strings and empty collections are turned into null before encoding.
 */
package com.norvitix.lib.kmp.openpanel.api

import com.norvitix.lib.kmp.openpanel.OpenPanelPayload
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * Each value here becomes the request's type field and tells which DTO shape the payload carries.
 */
internal const val TYPE_TRACK: String = "track"
internal const val TYPE_IDENTIFY: String = "identify"
internal const val TYPE_ALIAS: String = "alias"
internal const val TYPE_INCREMENT: String = "increment"
internal const val TYPE_DECREMENT: String = "decrement"

internal const val EVENT_SCREEN_VIEW: String = "screen_view"

internal const val PROP_PATH: String = "__path"
internal const val PROP_TITLE: String = "__title"
internal const val PROP_REFERRER: String = "__referrer"
internal const val PROP_TIMESTAMP: String = "__timestamp"

/**
 * These four names match the dedicated fields of IdentifyPayloadDto rather than keys of its
 * properties map.
 */
val IDENTIFY_RESERVED_KEYS: Set<String> =
    setOf("firstName", "lastName", "email", "avatar")

internal fun encodePayloadToJson(payload: OpenPanelPayload): String {
    return when (payload) {
        is OpenPanelPayload.Track -> {
            val body = OpenPanelTrackRequest(
                type = TYPE_TRACK,
                payload = TrackPayloadDto(
                    name = payload.name,
                    properties = mapToJsonObject(payload.properties),
                    profileId = payload.profileId?.takeIf { it.isNotBlank() },
                    groups = payload.groups?.takeIf { it.isNotEmpty() },
                ),
            )
            openPanelJson.encodeToString(OpenPanelTrackRequest.serializer(), body)
        }

        is OpenPanelPayload.Identify -> {
            val body = OpenPanelIdentifyRequest(
                type = TYPE_IDENTIFY,
                payload = IdentifyPayloadDto(
                    profileId = payload.profileId,
                    firstName = payload.firstName?.takeIf { it.isNotBlank() },
                    lastName = payload.lastName?.takeIf { it.isNotBlank() },
                    email = payload.email?.takeIf { it.isNotBlank() },
                    avatar = payload.avatar?.takeIf { it.isNotBlank() },
                    properties = mapToJsonObject(payload.properties),
                ),
            )
            openPanelJson.encodeToString(OpenPanelIdentifyRequest.serializer(), body)
        }

        is OpenPanelPayload.Alias -> {
            val body = OpenPanelAliasRequest(
                type = TYPE_ALIAS,
                payload = AliasPayloadDto(
                    profileId = payload.profileId,
                    alias = payload.alias,
                ),
            )
            openPanelJson.encodeToString(OpenPanelAliasRequest.serializer(), body)
        }

        is OpenPanelPayload.Increment -> {
            // Increment and Decrement share NumericPayloadDto, so only the type tag tells them
            // apart.
            val body = OpenPanelNumericRequest(
                type = TYPE_INCREMENT,
                payload = NumericPayloadDto(
                    profileId = payload.profileId,
                    property = payload.property,
                    value = payload.value,
                ),
            )
            openPanelJson.encodeToString(OpenPanelNumericRequest.serializer(), body)
        }

        is OpenPanelPayload.Decrement -> {
            val body = OpenPanelNumericRequest(
                type = TYPE_DECREMENT,
                payload = NumericPayloadDto(
                    profileId = payload.profileId,
                    property = payload.property,
                    value = payload.value,
                ),
            )
            openPanelJson.encodeToString(OpenPanelNumericRequest.serializer(), body)
        }
    }
}

// Entries whose values cannot be converted are dropped; an empty result yields null.
internal fun mapToJsonObject(map: Map<String, Any?>): JsonObject? {
    if (map.isEmpty()) {
        return null
    }

    // LinkedHashMap keeps the caller's key order in the encoded object.
    val result = LinkedHashMap<String, JsonElement>(map.size)
    for ((key, value) in map) {
        anyToJsonElement(value)?.let { result[key] = it }
    }
    // When every value converts to null, for example mapOf("a" to null), the result is null rather
    // than an empty object.
    return result.takeIf { it.isNotEmpty() }?.let(::JsonObject)
}

private fun anyToJsonElement(value: Any?): JsonElement? {
    if (value == null) {
        return null
    }

    return when (value) {
        is JsonElement -> value
        is String -> JsonPrimitive(value)
        is Boolean -> JsonPrimitive(value)
        is Number -> JsonPrimitive(value)
        is Map<*, *> -> {
            val map = LinkedHashMap<String, JsonElement>(value.size)
            for ((key, item) in value) {
                // Null keys are skipped and other keys are stringified, so the key 1 becomes "1".
                if (key != null) {
                    val jsonValue = anyToJsonElement(item)
                    if (jsonValue != null) {
                        map[key.toString()] = jsonValue
                    }
                }
            }
            // An empty nested map gives null, so the enclosing map or list drops that entry.
            map.takeIf { it.isNotEmpty() }?.let(::JsonObject)
        }
        is Iterable<*> -> JsonArray(value.mapNotNull { anyToJsonElement(it) })
        else -> JsonPrimitive(value.toString())
    }
}

/*
 * Holds one file's details decoded from JSON, mapping snake_case keys onto properties and the
 * required paths list onto X115FileDetailPath entries.
 */
package com.norvitix.lib.driver.x115

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonPrimitive

/**
 * Size and times stay JsonPrimitive, so a JSON string or number both decode, and absent optional
 * keys become null.
 */
@Serializable
data class X115FileDetail(
    @SerialName("file_id") val fileId: String,
    @SerialName("file_name") val fileName: String,
    @SerialName("file_category") val fileCategory: String,
    @SerialName("size_byte") val sizeByte: JsonPrimitive? = null,
    @SerialName("pick_code") val pickCode: String? = null,
    val ptime: JsonPrimitive? = null,
    val utime: JsonPrimitive? = null,
    val paths: List<X115FileDetailPath>
)

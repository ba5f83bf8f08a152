package com.norvitix.lib.driver.x115

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonPrimitive

/**
 * 115 搜索结果条目。
 *
 * file_size、file_category 及时间字段统一用 JsonPrimitive 接收。
 */
@Serializable
internal data class X115SearchItem(
    @SerialName("file_id") val fileId: String,
    @SerialName("parent_id") val parentId: String = "",
    @SerialName("file_name") val fileName: String,
    @SerialName("file_size") val fileSize: JsonPrimitive? = null,
    @SerialName("file_category") val fileCategory: JsonPrimitive? = null,
    @SerialName("pick_code") val pickCode: String? = null,
    @SerialName("user_ptime") val userPtime: JsonPrimitive? = null,
    @SerialName("user_utime") val userUtime: JsonPrimitive? = null,
)

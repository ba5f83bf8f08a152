/*
 * Holds one shared Json parser that skips unknown keys, exposed through getJson.
 */
@file:JvmName("DriveServiceKt")

package com.norvitix.lib.driver

import kotlinx.serialization.json.Json

@JvmField
val json = Json {
    ignoreUnknownKeys = true // 忽略未知字段
    explicitNulls = false // 不输出 null 值，缺失的可空字段按 null 处理
}

fun getJson(): Json {
    return json
}

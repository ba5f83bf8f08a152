/*
 * Upload init answer: status 2 means already stored, 6/7/8 ask for the sign_check range hash,
 * otherwise bucket, object and callback name the storage PUT. callback is an object or an array.
 */
package com.norvitix.lib.driver.x115

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

@Serializable
data class X115UploadInitData(
    val status: Int = 0,
    @SerialName("sign_key") val signKey: String? = null,
    @SerialName("sign_check") val signCheck: String? = null,
    @SerialName("file_id") val fileId: String? = null,
    @SerialName("pick_code") val pickCode: String? = null,
    val bucket: String? = null,
    @SerialName("object") val objectName: String? = null,
    val callback: JsonElement? = null
)

/*
 * Callback text and variables that the storage PUT carries base64-encoded.
 */
package com.norvitix.lib.driver.x115

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class X115UploadCallbackInfo(
    val callback: String? = null,
    @SerialName("callback_var") val callbackVar: String? = null
)

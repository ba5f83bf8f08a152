/*
 * Upload token reply wrapper.
 */
package com.norvitix.lib.driver.x115

import kotlinx.serialization.Serializable

/**
 * With a default on every field, a failed reply still decodes; only data carries the credentials
 * and endpoint.
 */
@Serializable
data class X115UploadTokenResponse(
    val state: Boolean = false,
    val code: Int = 0,
    val message: String? = null,
    val data: X115UploadTokenData? = null
)

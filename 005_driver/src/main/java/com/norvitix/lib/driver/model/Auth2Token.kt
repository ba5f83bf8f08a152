/*
 * OAuth token a drive service signs its requests with, sent as "token_type access_token".
 */
package com.norvitix.lib.driver.model

import kotlinx.serialization.Serializable

@Serializable
data class Auth2Token(
    val access_token: String,
    val token_type: String
)

/*
 * Temporary storage credentials and the endpoint the signed PUT goes to.
 */
package com.norvitix.lib.driver.x115

import kotlinx.serialization.Serializable

@Serializable
data class X115UploadTokenData(
    val endpoint: String,
    val accessKeyId: String,
    val accessKeySecret: String,
    val securityToken: String
)

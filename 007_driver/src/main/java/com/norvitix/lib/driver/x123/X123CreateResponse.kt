/*
 * Reply of the 123 cloud upload create call: a code, a message and the pre-upload data.
 */
package com.norvitix.lib.driver.x123

import kotlinx.serialization.Serializable

@Serializable
data class X123CreateResponse(
    val code: Int,
    val message: String? = null,
    val data: X123CreateResponseData? = null,
)

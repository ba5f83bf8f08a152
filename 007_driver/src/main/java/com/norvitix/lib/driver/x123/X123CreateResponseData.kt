package com.norvitix.lib.driver.x123

import kotlinx.serialization.Serializable

/**
 * Only fileID and sliceSize may be absent, decoding to null; other fields are required.
 */
@Serializable
data class X123CreateResponseData(
    val preuploadID: String,
    val servers: List<String>,
    val reuse: Boolean,
    val fileID: Long? = null,
    val sliceSize: Long? = null,
)

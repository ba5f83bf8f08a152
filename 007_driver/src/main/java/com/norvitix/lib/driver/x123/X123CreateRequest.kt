/*
 * Body of the 123 cloud upload create call: target folder, file name, whole-file MD5 and size.
 */
package com.norvitix.lib.driver.x123

import kotlinx.serialization.Serializable

@Serializable
data class X123CreateRequest(
    val parentFileID: Long,
    val filename: String,
    val etag: String,
    val size: Long,
)

/*
 * Reply of the 123 cloud slice upload: code 0 when the slice was taken.
 */
package com.norvitix.lib.driver.x123

import kotlinx.serialization.Serializable

@Serializable
data class X123UploadSliceResponse(
    val code: Int,
    val message: String? = null,
)

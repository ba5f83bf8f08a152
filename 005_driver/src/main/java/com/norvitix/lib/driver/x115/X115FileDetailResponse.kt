/*
 * Wraps a file detail reply; the defaults let decoding succeed when these fields are absent.
 */
package com.norvitix.lib.driver.x115

import kotlinx.serialization.Serializable

@Serializable
data class X115FileDetailResponse(
    val state: Boolean = false,
    val code: Int = 0,
    val message: String? = null,
    val data: X115FileDetail? = null
)

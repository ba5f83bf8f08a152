/*
 * Models a serializable response carrying a status code, an optional message and optional nested
 * file details.
 */
package com.norvitix.lib.driver.x123

import kotlinx.serialization.Serializable

/**
 * Defaults let message and data be absent from the decoded input.
 */
@Serializable
data class X123FileDetailResponse(
    val code: Int,
    val message: String? = null,
    val data: Data? = null,
) {
    /**
     * No field here has a default, so each must be present whenever data appears.
     */
    @Serializable
    data class Data(
        val fileID: Long,
        val filename: String,
        val parentFileID: Long,
        val type: Int,
        val size: Long,
        val createAt: String,
        val trashed: Int,
    )
}

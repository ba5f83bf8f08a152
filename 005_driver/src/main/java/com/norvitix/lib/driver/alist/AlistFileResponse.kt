/*
 * List, upload and mkdir reply with a status code, an optional message and optional listing data.
 */
package com.norvitix.lib.driver.alist

import kotlinx.serialization.Serializable

@Serializable
class AlistFileResponse(
    val code: Int = 0,
    val message: String? = null,
    val data: AlistFileData? = null
)

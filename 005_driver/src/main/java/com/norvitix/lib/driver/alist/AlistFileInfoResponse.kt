/*
 * Detail reply with a status code, an optional message and the entry.
 */
package com.norvitix.lib.driver.alist

import kotlinx.serialization.Serializable

@Serializable
class AlistFileInfoResponse(
    val code: Int = 0,
    val message: String? = null,
    val data: AlistFile? = null
)

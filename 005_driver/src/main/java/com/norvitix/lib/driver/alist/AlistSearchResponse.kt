/*
 * Serializable search reply with a status code, an optional message and optional result data, each
 * defaulting when absent.
 */
package com.norvitix.lib.driver.alist

import kotlinx.serialization.Serializable

@Serializable
class AlistSearchResponse(
    val code: Int = 0,
    val message: String? = null,
    val data: AlistSearchData? = null
)

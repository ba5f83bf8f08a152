/*
 * Serializable search reply holder; any field missing from the input defaults to null or false.
 */
package com.norvitix.lib.driver.dropbox

import kotlinx.serialization.Serializable

@Serializable
internal data class DropboxSearchResponse(
    val matches: List<DropboxSearchMatch>? = null,
    val has_more: Boolean = false,
    val cursor: String? = null
)

/*
 * Holds one serializable search match; absent metadata decodes to null by default.
 */
package com.norvitix.lib.driver.dropbox

import kotlinx.serialization.Serializable

@Serializable
data class DropboxSearchMatch(
    val metadata: DropboxSearchMetadata? = null
)

/*
 * One entry of a listing or a detail reply; times are ISO-8601 instants and may be absent.
 */
package com.norvitix.lib.driver.alist

import kotlinx.serialization.Serializable

@Serializable
class AlistFile(
    val name: String,
    val size: Long = 0,
    val is_dir: Boolean = false,
    val created: String? = null,
    val modified: String? = null
)

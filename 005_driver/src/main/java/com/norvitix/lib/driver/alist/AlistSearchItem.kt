/*
 * One search hit; parent defaults to root and size to zero when missing.
 */
package com.norvitix.lib.driver.alist

import kotlinx.serialization.Serializable

@Serializable
class AlistSearchItem(
    val parent: String = "/",
    val name: String,
    val is_dir: Boolean,
    val size: Long = 0
)

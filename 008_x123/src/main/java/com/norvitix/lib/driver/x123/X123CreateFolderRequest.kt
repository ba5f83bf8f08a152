/*
 * Body of the 123 cloud mkdir call: the folder name and its parent's id (0 is the root).
 */
package com.norvitix.lib.driver.x123

import kotlinx.serialization.Serializable

@Serializable
data class X123CreateFolderRequest(
    val name: String,
    val parentID: Long,
)

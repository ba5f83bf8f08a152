/*
 * One ancestor of a listed folder, below the root.
 */
package com.norvitix.lib.driver.x115

import kotlinx.serialization.Serializable

@Serializable
data class X115FilePath(val name: String)

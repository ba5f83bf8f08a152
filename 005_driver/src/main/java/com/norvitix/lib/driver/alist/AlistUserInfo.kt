/*
 * The signed-in user: id, name and the folder the server roots them at.
 */
package com.norvitix.lib.driver.alist

import kotlinx.serialization.Serializable

@Serializable
class AlistUserInfo(
    val id: Long = 0,
    val username: String = "",
    val base_path: String? = null
)

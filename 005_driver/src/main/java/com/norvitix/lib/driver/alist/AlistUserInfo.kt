/*
 * The signed-in user.
 */
package com.norvitix.lib.driver.alist

import kotlinx.serialization.Serializable

/**
 * username defaults to an empty string when the reply leaves it out.
 */
@Serializable
class AlistUserInfo(
    val username: String = ""
)

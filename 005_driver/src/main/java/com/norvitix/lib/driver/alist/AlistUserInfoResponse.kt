/*
 * Current-user reply with a status code, an optional message and the user.
 */
package com.norvitix.lib.driver.alist

import kotlinx.serialization.Serializable

@Serializable
class AlistUserInfoResponse(
    val code: Int = 0,
    val message: String? = null,
    val data: AlistUserInfo? = null
)

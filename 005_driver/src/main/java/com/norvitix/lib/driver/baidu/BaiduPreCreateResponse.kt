/*
 * Precreate reply: the uploadid that the part upload and create must carry.
 */
package com.norvitix.lib.driver.baidu

import kotlinx.serialization.Serializable

@Serializable
data class BaiduPreCreateResponse(
    val errno: Int = 0,
    val uploadid: String? = null
)

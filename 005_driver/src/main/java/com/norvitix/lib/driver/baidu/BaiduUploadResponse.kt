/*
 * Part upload and create reply; a missing errno counts as success.
 */
package com.norvitix.lib.driver.baidu

import kotlinx.serialization.Serializable

@Serializable
data class BaiduUploadResponse(
    val errno: Int = 0
)

/*
 * One upload part of a created file: where its bytes are PUT.
 */
package com.norvitix.lib.driver.adrive

import kotlinx.serialization.Serializable

@Serializable
data class AliDrivePartInfo(
    val upload_url: String
)

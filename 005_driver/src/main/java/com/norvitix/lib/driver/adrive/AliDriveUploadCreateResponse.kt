/*
 * Reply to creating a file: its id, the upload id and the URLs its parts are PUT to.
 */
package com.norvitix.lib.driver.adrive

import kotlinx.serialization.Serializable

@Serializable
data class AliDriveUploadCreateResponse(
    val file_id: String,
    val upload_id: String? = null,
    val part_info_list: List<AliDrivePartInfo> = emptyList()
)

/*
 * Immutable record of one drive entry, file or directory, that kotlinx.serialization can encode
 * and decode.
 */
package com.norvitix.lib.driver.model

import kotlinx.serialization.Serializable

/**
 * Path, parent id and extendId1 may be null; all other fields are required.
 */
@Serializable
class SimpleDriveFile(
    val fileName:String,
    val createTime:Long,
    val updateTime:Long,
    val fileLength:Long,
    val filePath:String?,
    val fileId:String,
    val isDirectory:Boolean,
    val url:String,
    val parentFileId:String? = null,
    val extendId1:String? = null
)

/*
 * One listed folder: its id, its path, its extendId1 (a drive id where the provider has several)
 * and its children, as DriveFileInfo or SimpleDriveFile depending on the service.
 */
package com.norvitix.lib.driver.model

class SimpleDriveFileData(
    val fileId: String,
    val filePath: String,
    val extendId1: String?,
    val files: List<Any>
)

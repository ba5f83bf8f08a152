/*
 * Contract for a drive backend whose suspend calls list, search, upload and create folders;
 * implementers must supply listing and upload, while folder creation, like detail, fails by default.
 */
package com.norvitix.lib.driver

import com.norvitix.lib.driver.model.SimpleDriveFile

interface DriveService {

    suspend fun getFileDetail(fileId: String): Result<Any> = Result.failure(IllegalStateException("Not implemented"))

    suspend fun getFolderFiles(driveFile: SimpleDriveFile?, onlyDir: Boolean = false, size: Int, offset: String?): Any

    /**
     * Default search returns an empty list with a null next offset.
     */
    suspend fun search(value: String, onlyDir: Boolean, size: Int, offset: String?): Any {
        return Pair(emptyList<Any>(), null);
    }

    suspend fun uploadFile(filePath: String, parent: String, driveId: String?): Result<Any>

    suspend fun createFolder(parent: String, driveId: String?, name: String): Result<Any> = Result.failure(IllegalStateException("Not implemented"))
}

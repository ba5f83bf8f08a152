/*
 * Implements the DriveService contract against a remote file API over HTTP, turning its JSON list,
 * folder and upload endpoints into SimpleDriveFile results. Listing pages through getFiles by
 * passing the last file id back as the next offset, and folder lookup reuses the same paging to
 * find a directory by name. An upload first asks the server to create an upload session with the
 * file's MD5 and size; the server either reuses existing content or hands back a slice size and
 * servers. The slices are then posted in order and the session is completed. Every request carries
 * the same authorization headers from auth2Token.
 */
package com.norvitix.lib.driver.x123

import com.norvitix.lib.driver.DriveService
import com.norvitix.lib.driver.ErrorResponseException
import com.norvitix.lib.driver.ErrorServerException
import com.norvitix.lib.driver.model.Auth2Token
import com.norvitix.lib.driver.model.SimpleDriveFile
import com.norvitix.lib.driver.model.SimpleDriveFileData
import com.norvitix.lib.driver.util.IMD5
import com.norvitix.lib.driver.util.Logger
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.forms.MultiPartFormDataContent
import io.ktor.client.request.forms.formData
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.parameter
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.Headers
import io.ktor.http.HttpHeaders
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import kotlinx.coroutines.delay
import kotlinx.datetime.LocalDateTime
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toInstant
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import okio.FileSystem
import okio.Path
import okio.Path.Companion.toPath
import okio.ByteString.Companion.toByteString
import okio.buffer

/**
 * Stateless apart from its constructor values; folderId is only used as the sourceId in download
 * URLs, and imD5 supplies the whole-file hash for upload creation.
 */
class X123Service(
    val folderId: Long,
    val auth2Token: Auth2Token,
    val httpClient: HttpClient,
    private val imD5: IMD5
): DriveService {

    companion object {
        const val API_URL = "https://open-api.123pan.com"

        /**
         * Treats type 1 as a directory and a missing size as 0, and builds the download URL from
         * the service's folderId rather than the item's parent.
         */
        fun createDriveFile(item: X123FileItem, path: String, folderId: Long): SimpleDriveFile {
            val createAt = parseTime(item.createAt)
            val updateAt = parseTime(item.updateAt)
            return SimpleDriveFile(
                item.filename,
                createAt,
                updateAt,
                item.size ?: 0L,
                path,
                item.fileId.toString(),
                item.type == 1,
                url(folderId, item.fileId)
            )
        }

        // Parses a local date-time with a space separator; returns -1 when empty.
        fun parseTime(time: String?): Long {
            // Both times are resolved in the system default time zone, so the same string yields
            // different epoch values on machines in different zones; text that is not an ISO-like
            // date-time makes parse throw.
            if (time.isNullOrEmpty()) {
                return -1L
            }
            return LocalDateTime.parse(time.replace(' ', 'T'))
                .toInstant(TimeZone.currentSystemDefault())
                .toEpochMilliseconds()
        }

        /**
         * The result is stored as the file's url and fetched later; it carries the file id and the
         * folderId as sourceId query parameters.
         */
        fun url(folderId: Long, fileId: Long): String {
            return "${API_URL}/api/v1/file/download_info?file_id=$fileId&sourceId=$folderId"
        }
    }

    override suspend fun getFolderFiles(
        driveFile: SimpleDriveFile?,
        onlyDir: Boolean,
        size: Int,
        offset: String?
    ): Pair<SimpleDriveFileData, String?> {
        // A null driveFile means the root, which the API addresses as parent id "0" and which maps
        // to path "/".
        val parentId = driveFile?.fileId ?: "0"
        val parentPath = driveFile?.filePath ?: "/"
        val (items, nextOffset) = getFiles(parentId, parentPath, offset, size)

        // The onlyDir filter runs after the page is fetched, so a page can hold fewer than size
        // entries even when more follow.
        val files = items.map { createDriveFile(it.item, it.path, folderId) }.filter { !onlyDir || it.isDirectory }

        // A lastFileId of 0 or -1, or none at all, ends paging and yields a null offset; any other
        // value is passed back as the next call's offset.
        return SimpleDriveFileData(parentId, parentPath, driveFile?.extendId1, files) to
                nextOffset.takeIf { it != 0L && it != -1L }?.toString()
    }

    override suspend fun uploadFile(
        filePath: String,
        parent: String,
        driveId: String?
    ): Result<String> {
        // Every exception, including a parent id that fails to parse as a number inside
        // createUpload, ends up as a failed Result after being logged.
        return try {
            val localPath = filePath.toPath()
            val fileMD5 = imD5.md5(filePath)
            val fileSize = FileSystem.SYSTEM.metadata(localPath).size ?: 0L
            val createData = createUpload(parent, localPath.name, fileMD5, fileSize)
            // When the server reports reuse for this MD5 and size, no bytes are sent and the
            // returned fileID is the uploaded file's id.
            if (createData.reuse) {
                val fileId = createData.fileID
                    ?: throw ErrorServerException(0, "fileID is null")
                Result.success(fileId.toString())
            } else {
                doUploadSlice(createData, localPath, fileSize)
            }
        } catch (e: Exception) {
            Logger.e("123 upload file failed", e, "x123service")
            Result.failure(e)
        }
    }

    override suspend fun createFolder(
        parent: String,
        driveId: String?,
        name: String
    ): Result<SimpleDriveFile> {
        return try {
            // Returns before any request, so a blank name never reaches the server.
            if (name.isBlank()) {
                return Result.failure(IllegalArgumentException("folder name is empty"))
            }
            // A blank parent or "/" means the root, id 0; any other value must parse as a Long or
            // the catch turns the error into a failure.
            val parentId = parent.takeIf { it.isNotBlank() && it != "/" }?.toLong() ?: 0L
            // The drive id, defaulting to "/", serves as the parent path when child paths are
            // built for the returned folder.
            val currentDriveId = driveId.ifNullOrBlank { "/" }
            // An existing directory with the same name is returned as is, so calling this twice
            // does not create a duplicate.
            findFolder(parentId, currentDriveId, name)?.let {
                return Result.success(createDriveFile(it.item, it.path, folderId))
            }
            val url = "${API_URL}/upload/v1/file/mkdir"
            val response = httpClient.post(url) {
                setJSONBody(X123CreateFolderRequest(name, parentId))
                auth()
            }
            // After an error status the folder may still exist, so the name lookup is repeated
            // before the status is thrown.
            if (!response.status.isSuccess()) {
                // Fall back to looking the folder up by name.
                findFolder(parentId, currentDriveId, name)?.let {
                    return Result.success(createDriveFile(it.item, it.path, folderId))
                }
                throw ErrorResponseException(response.status.value)
            }
            val body = response.body<X123CreateFolderResponse>()
            val data = body.data
            if (body.code == 0 && data != null) {
                // dirID is preferred; fileID is used only when dirID is absent.
                val folderId = data.dirID ?: data.fileID
                if (folderId != null) {
                    return Result.success(createFolderData(folderId, currentDriveId, name))
                }
            }
            // A success status without a usable id gets a last lookup by name, and only when that
            // finds nothing is the server's code and message thrown.
            findFolder(parentId, currentDriveId, name)?.let {
                Result.success(createDriveFile(it.item, it.path, folderId))
            } ?: throw ErrorServerException(body.code, "${body.code}: ${body.message}")
        } catch (e: Exception) {
            Logger.e("123 create folder failed", e, "x123service")
            Result.failure(e)
        }
    }

    /**
     * Pages through the parent 100 entries at a time and returns the first non-trashed directory
     * whose name matches exactly, or null after the last page.
     */
    private suspend fun findFolder(
        parentFileId: Long,
        parentPath: String,
        name: String
    ): ItemWrapper? {
        var offset: String? = null
        while (true) {
            val (items, nextOffset) = getFiles(parentFileId.toString(), parentPath, offset, 100)
            items.firstOrNull { it.item.type == 1 && it.item.filename == name }?.let { return it }
            offset = nextOffset.takeIf { it != 0L && it != -1L }?.toString()
            if (offset.isNullOrEmpty()) {
                return null
            }
        }
    }

    /**
     * Creation time, update time and size are unknown at this point and are set to 0.
     */
    private fun createFolderData(fileId: Long, parentPath: String, name: String): SimpleDriveFile {
        return SimpleDriveFile(
            name,
            0L,
            0L,
            0L,
            childPath(parentPath, name),
            fileId.toString(),
            true,
            url(folderId, fileId)
        )
    }

    /**
     * For example "/" and "a" give "/a", while "/a" and "b" give "/a/b".
     */
    private fun childPath(parentPath: String, name: String): String {
        return if (parentPath == "/") "/$name" else "$parentPath/$name"
    }

    private fun String?.ifNullOrBlank(defaultValue: () -> String): String {
        return if (this.isNullOrBlank()) defaultValue() else this
    }

    private suspend fun doUploadSlice(
        createResponseData: X123CreateResponseData,
        filePath: Path,
        fileSize: Long
    ): Result<String> {
        // A missing or non-positive slice size, an empty preuploadID or an empty server list makes
        // the upload fail before any slice is sent.
        val sliceSize = createResponseData.sliceSize?.takeIf { it > 0L }
            ?: throw ErrorServerException(0, "sliceSize is null")
        if (createResponseData.preuploadID.isBlank()) {
            throw ErrorServerException(0, "preuploadID is empty")
        }
        if (createResponseData.servers.isEmpty()) {
            throw ErrorServerException(0, "upload server is empty")
        }

        val fileName = filePath.name
        var offset = 0L
        var partNumber = 1
        // Slices are read and sent one at a time, so at most one slice is held in memory; a
        // zero-byte file sends no slice and goes straight to completion.
        FileSystem.SYSTEM.source(filePath).buffer().use { source ->
            while (offset < fileSize) {
                // With fileSize 10 and sliceSize 4 this reads slices of 4, 4 and 2 bytes numbered
                // 1, 2 and 3; slice numbers start at 1.
                val currentSliceSize = minOf(sliceSize, fileSize - offset)
                val bytes = source.readByteArray(currentSliceSize)
                // Each slice carries its own hex MD5 so the server can check that slice on its
                // own.
                val sliceMD5 = bytes.toByteString().md5().hex()
                uploadSlice(
                    createResponseData = createResponseData,
                    sliceNo = partNumber,
                    sliceMD5 = sliceMD5,
                    bytes = bytes,
                    fileName = fileName
                )
                offset += bytes.size
                partNumber++
            }
        }

        return finishUploadSlice(createResponseData)
    }

    // Tries each upload server in turn until one accepts the slice.
    private suspend fun uploadSlice(
        createResponseData: X123CreateResponseData,
        sliceNo: Int,
        sliceMD5: String,
        bytes: ByteArray,
        fileName: String
    ) {
        // The servers are tried in the order the create response lists them; the slice is sent
        // only until one accepts it, and if all fail the last server's error is the one thrown.
        var lastError: Exception? = null
        for (server in createResponseData.servers) {
            try {
                uploadSlice(
                    server = server,
                    preuploadID = createResponseData.preuploadID,
                    sliceNo = sliceNo,
                    sliceMD5 = sliceMD5,
                    bytes = bytes,
                    fileName = fileName
                )
                return
            } catch (e: Exception) {
                lastError = e
            }
        }
        throw lastError ?: ErrorServerException(0, "upload slice failed")
    }

    private suspend fun uploadSlice(
        server: String,
        preuploadID: String,
        sliceNo: Int,
        sliceMD5: String,
        bytes: ByteArray,
        fileName: String
    ) {
        // Both an HTTP error status and a non-zero body code throw, which lets the caller move on
        // to the next server.
        val url = "${server}/upload/v2/file/slice"
        val response = httpClient.post(url) {
            auth()
            setBody(
                MultiPartFormDataContent(
                    formData {
                        append("preuploadID", preuploadID)
                        append("sliceNo", sliceNo)
                        append("sliceMD5", sliceMD5)
                        append(
                            key = "slice",
                            value = bytes,
                            headers = Headers.build {
                                // The slice part is named after the local file, not after the
                                // slice number.
                                append(HttpHeaders.ContentDisposition, "filename=\"$fileName\"")
                            }
                        )
                    }
                )
            )
        }
        if (!response.status.isSuccess()) {
            throw ErrorResponseException(response.status.value)
        }
        val body = response.body<X123UploadSliceResponse>()
        if (body.code != 0) {
            throw ErrorServerException(body.code, "${body.code}: ${body.message}")
        }
    }

    private suspend fun finishUploadSlice(data: X123CreateResponseData): Result<String> {
        // Runs only after every slice was accepted; the pause comes before the completion request
        // is sent.
        delay(1500)
        val url = "${API_URL}/upload/v2/file/upload_complete"
        val response = httpClient.post(url) {
            setJSONBody(hashMapOf("preuploadID" to data.preuploadID))
            auth()
        }
        if (!response.status.isSuccess()) {
            throw ErrorResponseException(response.status.value)
        }
        val body = response.body<X123UploadFinishResponse>()
        // A non-zero code or a missing fileID throws instead of returning a failure, and
        // uploadFile's catch turns that into the failed Result.
        return if (body.code == 0) {
            val fileID = body.data?.fileID
                ?: throw ErrorServerException(body.code, "fileID is null")
            Result.success(fileID.toString())
        } else {
            throw ErrorServerException(body.code, "${body.code}: ${body.message}")
        }
    }

    private suspend fun createUpload(
        parent: String,
        fileName: String,
        md5: String,
        fileSize: Long
    ): X123CreateResponseData {
        val url = "${API_URL}/upload/v2/file/create"
        val response = httpClient.post(url) {
            // The parent id must be numeric here; the session response decides between reuse and a
            // sliced upload.
            setJSONBody(X123CreateRequest(parent.toLong(), fileName, md5, fileSize))
            auth()
        }
        if (!response.status.isSuccess()) {
            throw ErrorResponseException(response.status.value)
        }
        val body = response.body<X123CreateResponse>()
        val data = body.data
        return if (body.code == 0 && data != null) {
            data
        } else {
            throw ErrorServerException(body.code, "${body.code}: ${body.message}")
        }
    }

    /**
     * Returns one page of non-trashed entries with their paths built under parentPath, along with
     * the server's raw lastFileId, which callers turn into the next offset.
     */
    suspend fun getFiles(
        parentFileId: String,
        parentPath: String,
        offset: String?,
        size: Int
    ): Pair<List<ItemWrapper>, Long?> {
        val files = mutableListOf<ItemWrapper>()
        val url = "${API_URL}/api/v2/file/list"
        val params = HashMap<String, String?>().apply {
            put("parentFileId", parentFileId)
            put("limit", size.toString())
            // An empty offset is treated like none, so the first page is requested.
            offset?.let { if (it.isNotEmpty()) put("lastFileId", it) }
        }
        val response = httpClient.get(url) {
            auth()
            params.forEach { key, value ->
                parameter(key, value)
            }
        }
        if (!response.status.isSuccess()) {
            throw ErrorResponseException(response.status.value)
        }
        val body = response.body<X123FileListResponse>()
        if (body.code != 0) {
            throw ErrorServerException(body.code, "${body.code}: ${body.message}")
        }
        val data = body.data
        val fileList = data?.fileList
        if (!fileList.isNullOrEmpty()) {
            for (item in fileList) {
                // Only entries whose trashed flag is 0 are kept, so a page may come back shorter
                // than limit.
                if (item.trashed == 0) {
                    val path = childPath(parentPath, item.filename)
                    files.add(ItemWrapper(item, path))
                }
            }
        }

        return files to (data?.lastFileId)
    }

    /**
     * The type parameter is reified so that Json can find the serializer for T at the call site.
     */
    private inline fun <reified T> HttpRequestBuilder.setJSONBody(body: T) {
        setBody(Json.encodeToString(body))
        contentType(ContentType.Application.Json)
    }

    private fun HttpRequestBuilder.auth() {
        // Sent on every call, including slice uploads to the servers from the create response.
        header("Authorization", "${auth2Token.token_type} ${auth2Token.access_token}")
        header("Platform", "open_platform")
    }

    /**
     * Pairs a raw list item with the full path computed for it under the listed parent.
     */
    data class ItemWrapper(
        val item: X123FileItem,
        val path: String
    )

}

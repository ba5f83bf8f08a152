/*
 * Lists, creates and uploads files on a cloud drive through its HTTP open API, using a ktor client
 * and the token in Auth2Token. Browsing starts at getFolderFiles. An entry with no drive id yields
 * synthetic root folders for the resource and backup drives, each carrying its drive id in
 * extendId1. Deeper calls pass that id down to getFiles, which pages with a marker. Drive ids come
 * from getDefaultDriveInfo, which caches per access token in a map shared by every instance.
 * Uploads must run create, then a PUT of the content, then complete, in that order. createFolder
 * looks for an existing folder of the same name before creating one.
 */
package com.norvitix.lib.driver.adrive

import com.norvitix.lib.driver.DriveService
import com.norvitix.lib.driver.ErrorResponseException
import com.norvitix.lib.driver.model.Auth2Token
import com.norvitix.lib.driver.model.DriveFileInfo
import com.norvitix.lib.driver.model.SimpleDriveFile
import com.norvitix.lib.driver.model.SimpleDriveFileData
import com.norvitix.lib.driver.util.StreamContent
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.put
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okio.Path.Companion.toPath
import java.util.concurrent.ConcurrentHashMap
import kotlin.time.Clock
import kotlin.time.Instant

/**
 * folderId only ends up as sourceId in download URLs. Every request sends "token_type
 * access_token" from auth2Token as the Authorization header.
 */
class AliDriveService(
    val folderId: Long,
    val auth2Token: Auth2Token,
    val httpClient: HttpClient
) : DriveService {

    companion object {
        /**
         * Endpoint that getFiles posts to for every page of a listing.
         */
        const val file_url = "https://openapi.aliyundrive.com/adrive/v1.0/openFile/list"

        /**
         * Maps one listed item into the generic model. Timestamps are parsed as ISO-8601 instants
         * into epoch milliseconds, so a malformed value throws. A missing size becomes 0, and only
         * type "folder" counts as a directory. driveId goes into extendId1 so that listing this
         * entry later can find its drive again.
         */
        fun createDriveFile(
            item: ADriveItem,
            parentPath: String?,
            folderId: Long,
            driveId: String?
        ): SimpleDriveFile {
            return SimpleDriveFile(
                fileName = item.name,
                updateTime = Instant.parse(item.updated_at).toEpochMilliseconds(),
                createTime = Instant.parse(item.created_at).toEpochMilliseconds(),
                fileLength = item.size ?: 0L,
                filePath = parentPath,
                fileId = item.file_id,
                isDirectory = item.type == "folder",
                url = url(folderId, item.drive_id, item.file_id),
                parentFileId = item.parent_file_id,
                extendId1 = driveId
            )
        }


        /**
         * Lives in the companion, so all instances share it. It is keyed by access token: a new
         * token triggers a fresh drive-info request, while the same token reuses the first answer
         * for as long as the process runs, with no eviction.
         */
        private val driveIdMap = ConcurrentHashMap<String, DriveInfo>()

        /**
         * Pairs the generic entry with the raw item, so callers can still reach fields the generic
         * model does not carry.
         */
        fun createDriveFileV2(
            item: ADriveItem,
            parentPath: String?,
            folderId: Long,
            driveId: String?
        ): DriveFileInfo {
            return DriveFileInfo(
                createDriveFile(item, parentPath, folderId, driveId),
                item
            )
        }

        /**
         * Joins a numeric type and a file id with a dash, e.g. gId(2, "abc") gives "2-abc".
         */
        fun gId(type: Int, fileId: String): String {
            return "$type-$fileId"
        }

        /**
         * The link is a query to the getDownloadUrl endpoint carrying drive id, file id and
         * sourceId=folderId, not a direct link to the content.
         */
        fun url(folderId: Long, driveId: String, fileId: String): String {
            return "https://openapi.aliyundrive.com/adrive/v1.0/openFile/getDownloadUrl?drive_id=$driveId&file_id=$fileId&sourceId=$folderId"
        }

    }

    /**
     * A null driveFile means the top level, with fileId "root" and path "/". The drive id travels
     * in extendId1; an entry without one is treated as the top level, where drives are listed
     * instead of files.
     */
    override suspend fun getFolderFiles(
        driveFile: SimpleDriveFile?,
        onlyDir: Boolean,
        size: Int,
        offset: String?
    ): Pair<SimpleDriveFileData, String?> {
        val fileId = driveFile?.fileId ?: "root"
        val parentPath = driveFile?.filePath ?: "/"
        val driveId = driveFile?.extendId1
        // No drive id means building the drive list. size and offset are ignored here and the
        // returned marker is null, so this level is always a single page.
        if (driveId == null) {
            val driveIdData = getDefaultDriveInfo()
            val driveFiles = ArrayList<DriveFileInfo>()
            // Each synthetic entry uses fileId "root" with its drive id in extendId1, so opening
            // it lists that drive's root on the next call. A drive id missing from the info
            // response adds no entry, so the list can be empty.
            driveIdData.resource_drive_id?.let {
                driveFiles.add(DriveFileInfo(SimpleDriveFile(
                    fileName = "资源盘",
                    updateTime = 0,
                    createTime = 0,
                    fileLength = 0,
                    filePath = "/资源盘",
                    fileId = "root",
                    isDirectory = true,
                    url = "",
                    parentFileId = null,
                    extendId1 = it
                ), null))
            }
            driveIdData.backup_drive_id?.let {
                driveFiles.add(DriveFileInfo(SimpleDriveFile(
                    fileName = "备份盘",
                    updateTime = 0,
                    createTime = 0,
                    fileLength = 0,
                    filePath = "/备份盘",
                    fileId = "root",
                    isDirectory = true,
                    url = "",
                    parentFileId = null,
                    extendId1 = it
                ), null))
            }
            // A null driveId in the result marks it as the drive-level listing.
            return SimpleDriveFileData(
                fileId = fileId,
                filePath = parentPath,
                extendId1 = null,
                files = driveFiles
            ) to null
        }

        // Delegates to the overload that builds child paths. response.second is the marker for the
        // next page, or null once the last page is reached.
        val response = getFolderFiles(
            driveId,
            fileId,
            parentPath,
            onlyDir,
            size,
            offset
        )

        return SimpleDriveFileData(
            fileId = fileId,
            filePath = parentPath,
            extendId1 = driveId,
            files = response.first
        ) to response.second
    }

    /**
     * Returns the new file id on success. A non-2xx status at any step becomes an
     * ErrorResponseException, and runCatching turns that or any other exception into a failed
     * Result.
     */
    override suspend fun uploadFile(filePath: String, parent: String, driveId: String?): Result<String> {
        return runCatching {
            val path = filePath.toPath()
            // Only the last path segment is sent as the name. "auto_rename" lets the server pick
            // another name on a clash instead of failing.
            val name = path.name
            val response = httpClient.post("https://openapi.aliyundrive.com/adrive/v1.0/openFile/create") {
                setBody(Json.Default.encodeToString(
                    HashMap<String, String?>().apply {
                        put("drive_id", driveId)
                        put("parent_file_id", parent)
                        put("name", name)
                        put("type", "file")
                        put("check_name_mode", "auto_rename")
                    }
                ))
                contentType(ContentType.Application.Json)
                header("Authorization", "${auth2Token.token_type} ${auth2Token.access_token}")
            }
            if (response.status.value in 200..299) {
                // The create response supplies the file id, upload id and part URLs. Only the
                // first part URL is used and receives the whole file; an empty part list throws
                // from first() into the Result.
                val uploadInfo = response.body<AliDriveUploadCreateResponse>()
                // The file at filePath becomes the PUT body, and its length is set explicitly as
                // Content-Length.
                val streamContent = StreamContent(filePath.toPath())
                val uploadResponse = httpClient.put(uploadInfo.part_info_list.first().upload_url) {
                    setBody(streamContent)
                    header("Authorization", "${auth2Token.token_type} ${auth2Token.access_token}")
                    header("Content-Length", streamContent.contentLength)
                }
                if (uploadResponse.status.value in 200..299) {
                    // Complete runs only after the PUT succeeds and reuses the file id and upload
                    // id from create. The file id is returned only if this call succeeds too.
                    val uploadComplete = httpClient.post("https://openapi.aliyundrive.com/adrive/v1.0/openFile/complete") {
                        setBody(Json.Default.encodeToString(
                            HashMap<String, String?>().apply {
                                put("drive_id", driveId)
                                put("file_id", uploadInfo.file_id)
                                put("upload_id", uploadInfo.upload_id)
                            }
                        ))
                        contentType(ContentType.Application.Json)
                        header("Authorization", "${auth2Token.token_type} ${auth2Token.access_token}")
                    }
                    if (uploadComplete.status.value in 200..299) {
                        uploadInfo.file_id
                    } else {
                        throw ErrorResponseException(uploadComplete.status.value)
                    }
                } else {
                    throw ErrorResponseException(uploadResponse.status.value)
                }
            } else {
                throw ErrorResponseException(response.status.value)
            }
        }
    }

    /**
     * Returns an existing folder of the same name under the parent rather than creating a
     * duplicate. A blank name fails the Result with IllegalArgumentException from require.
     */
    override suspend fun createFolder(
        parent: String,
        driveId: String?,
        name: String
    ): Result<SimpleDriveFile> {
        return runCatching {
            require(name.isNotBlank()) { "folder name is empty" }
            // A blank drive id falls back to the default drive, then the resource drive, then the
            // backup drive.
            val folderDriveId = getCreateDriveId(driveId)
            // A blank parent means the drive root.
            val parentFileId = parent.ifBlank { "root" }
            findFolder(folderDriveId, parentFileId, name)?.let { existingFolder ->
                return@runCatching createFolderData(
                    aliFileId = existingFolder.file_id,
                    name = existingFolder.name,
                    folderDriveId = folderDriveId,
                    folderId = parent,
                )
            }

            // "refuse" makes the server reject a name clash instead of renaming, which is why the
            // error branch looks the folder up again.
            val response = httpClient.post("https://openapi.aliyundrive.com/adrive/v1.0/openFile/create") {
                setBody(Json.Default.encodeToString(
                    HashMap<String, String?>().apply {
                        put("drive_id", folderDriveId)
                        put("parent_file_id", parentFileId)
                        put("name", name)
                        put("type", "folder")
                        put("check_name_mode", "refuse")
                    }
                ))
                contentType(ContentType.Application.Json)
                header("Authorization", "${auth2Token.token_type} ${auth2Token.access_token}")
            }
            val responseText = response.bodyAsText()
            if (response.status.value in 200..299) {
                // file_id is read straight from the JSON text, so other fields in the response do
                // not matter. A missing or blank id fails with IllegalStateException, including
                // the body.
                val aliFileId = getFileId(responseText)
                if (aliFileId.isNullOrBlank()) {
                    throw IllegalStateException("create folder response file_id null $responseText")
                }

                createFolderData(
                    aliFileId = aliFileId,
                    name = name,
                    folderDriveId = folderDriveId,
                    folderId = parent,
                )
            } else {
                // A failed create can mean the folder appeared after the first lookup. If it
                // exists now it is returned; otherwise the status and body are raised.
                findFolder(folderDriveId, parentFileId, name)?.let { existingFolder ->
                    return@runCatching createFolderData(
                        aliFileId = existingFolder.file_id,
                        name = existingFolder.name,
                        folderDriveId = folderDriveId,
                        folderId = parent,
                    )
                }
                throw ErrorResponseException(response.status.value, "http error ${response.status.value} $responseText")
            }
        }
    }

    /**
     * "abc" returns "abc" unchanged. For null or "  ", drive info is used: with default null and
     * resource "r1", the result is "r1". If all three ids are null, it throws.
     */
    private suspend fun getCreateDriveId(driveId: String?): String {
        if (!driveId.isNullOrBlank()) {
            return driveId
        }

        val driveInfo = getDefaultDriveInfo()
        return driveInfo.default_drive_id
            ?: driveInfo.resource_drive_id
            ?: driveInfo.backup_drive_id
            ?: throw IllegalStateException("defaultDriveId null")
    }

    /**
     * Scans the children in pages of 100, asking only for folders, and follows next_marker until a
     * match appears or the marker is null or empty. The name must match exactly. Cost grows with
     * the number of sibling folders.
     */
    private suspend fun findFolder(driveId: String, parentFileId: String, name: String): ADriveItem? {
        var nextMarker: String? = null
        while (true) {
            val files = getFiles(driveId, parentFileId, nextMarker, 100, true)
            files.first.firstOrNull { it.type == "folder" && it.name == name }?.let {
                return it
            }
            nextMarker = files.second
            if (nextMarker.isNullOrEmpty()) {
                return null
            }
        }
    }

    /**
     * Throws if content is not a JSON object, and returns null when the key is absent.
     */
    private fun getFileId(content: String): String? {
        return Json.Default.parseToJsonElement(content).jsonObject["file_id"]?.jsonPrimitive?.content
    }

    /**
     * Builds the folder entry locally, not from a server reply: both timestamps are the current
     * clock time, the size is 0 and url is empty.
     */
    private fun createFolderData(
        aliFileId: String,
        name: String,
        folderDriveId: String,
        folderId: String,
    ): SimpleDriveFile {
        return SimpleDriveFile(
            fileName = name,
            updateTime = Clock.System.now().toEpochMilliseconds(),
            createTime = Clock.System.now().toEpochMilliseconds(),
            fileLength = 0,
            filePath = name,
            fileId = aliFileId,
            isDirectory = true,
            url = "",
            parentFileId = folderId,
            extendId1 = folderDriveId
        )
    }

    /**
     * Fetches one item and requires it to match both requested ids and to be a file or folder;
     * otherwise check throws IllegalStateException.
     */
    private suspend fun fetchFileDetail(driveId: String, fileId: String): ADriveItem? {
        val response = httpClient.post("https://openapi.aliyundrive.com/adrive/v1.0/openFile/get") {
            setBody(
                Json.Default.encodeToString(
                    mapOf(
                        "drive_id" to driveId,
                        "file_id" to fileId
                    )
                )
            )
            contentType(ContentType.Application.Json)
            header("Authorization", "${auth2Token.token_type} ${auth2Token.access_token}")
        }
        if (response.status.value in 200..299) {
            val item = response.body<ADriveItem>()
            check(item.drive_id == driveId && item.file_id == fileId) {
                "file identity does not match"
            }
            check(item.type == "file" || item.type == "folder") {
                "file is not available: $fileId"
            }
            return item
        } else {
            val responseText = response.bodyAsText()
            // Parsing the error code is wrapped, so a non-JSON error body just counts as having no
            // code.
            val errorCode = runCatching {
                Json.Default.parseToJsonElement(responseText).jsonObject["code"]?.jsonPrimitive?.content
            }.getOrNull()
            // A 404 status or code "NotFound.File" means the item is gone and yields null; any
            // other failure throws with the response body.
            if (response.status.value == 404 || errorCode == "NotFound.File") {
                return null
            }
            throw ErrorResponseException(response.status.value, "file detail failed: $responseText")
        }
    }


    /**
     * Child paths join the parent path and the item name: parent "/" with child "a" gives "/a",
     * and parent "/docs" gives "/docs/a".
     */
    suspend fun getFolderFiles(
        driveId: String, parentFileId: String, parentPath: String,
        onlyDir: Boolean, size: Int, nextMarker: String?
    ): Pair<List<DriveFileInfo>, String?> {
        val page = getFiles(driveId, parentFileId, nextMarker, size, onlyDir)
        return page.first.map {
            val curPath = if (parentPath == "/") {
                "/${it.name}"
            } else {
                "$parentPath/${it.name}"
            }
            createDriveFileV2(it, curPath, folderId, driveId)
        } to page.second
    }

    /**
     * The request runs only on a cache miss. A non-2xx status throws before anything is stored, so
     * the next call retries. Keys missing from the response become null fields.
     */
    suspend fun getDefaultDriveInfo(): DriveInfo {
        return driveIdMap.getOrPut(auth2Token.access_token) {
            val response = httpClient.post("https://openapi.aliyundrive.com/adrive/v1.0/user/getDriveInfo") {
                header("Authorization", "${auth2Token.token_type} ${auth2Token.access_token}")
                setBody("")
            }
            if (response.status.value in 200..299) {
                val responseText = response.body<String>()
                val json = Json.Default.parseToJsonElement(responseText).jsonObject
                DriveInfo(
                    resource_drive_id = json["resource_drive_id"]?.jsonPrimitive?.content,
                    backup_drive_id = json["backup_drive_id"]?.jsonPrimitive?.content,
                    default_drive_id = json["default_drive_id"]?.jsonPrimitive?.content
                )
            } else {
                throw ErrorResponseException(response.status.value)
            }
        }
    }

    /**
     * Every parameter, including limit, is sent as a string. A null marker and "0" both mean the
     * first page. onlyDir adds a type filter of "folder" to the request.
     */
    suspend fun getFiles(
        driveId: String, parentFileId: String, nextMarker: String?,
        size: Int, onlyDir: Boolean = false
    ): Pair<List<ADriveItem>, String?> {
        val resultData = httpClient.post(file_url) {
            setBody(Json.Default.encodeToString(
                HashMap<String, String>().apply {
                    put("drive_id", driveId)
                    put("limit", size.toString())
                    put("parent_file_id", parentFileId)
                    put("fields", "*")
                    if (nextMarker != null && nextMarker != "0") {
                        put("marker", nextMarker)
                    }
                    if (onlyDir) {
                        put("type", "folder")
                    }
                }
            ))
            contentType(ContentType.Application.Json)
            header("Authorization", "${auth2Token.token_type} ${auth2Token.access_token}")
        }
        if (resultData.status.value in 200..299) {
            val response = resultData.body<ADriveFileResponse>()
            val items = ArrayList<ADriveItem>()
            if (response.items.isNotEmpty()) {
                for (aliItem in response.items) {
                    // Only "file" and "folder" items are kept, so a page can hold fewer items than
                    // limit even while a next marker still exists.
                    if (aliItem.type == "folder" || aliItem.type == "file") {
                        items.add(aliItem)
                    }
                }
            }
            // next_marker is passed through unchanged; findFolder treats null or empty as the end
            // of the listing.
            return items to response.next_marker
        } else {
            throw ErrorResponseException(resultData.status.value)
        }
    }

    /**
     * Drive ids read from getDriveInfo; each is null when its key is absent from the response.
     */
    data class DriveInfo(
        val resource_drive_id: String?,
        val backup_drive_id: String?,
        val default_drive_id: String?
    )

}

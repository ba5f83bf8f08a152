/*
 * Implements DriveService on the Google Drive v3 REST API, sending every request through the
 * shared HttpClient with an Authorization header built from the token's type and access token.
 * Listing starts in getFolderFiles, which resolves the root id lazily through getRootFileInfo and
 * caches it in rootFileId, then fetches one sized page with getChildInner and wraps each file
 * through createDriveFileV2. Search, upload and folder creation each make their own request, and
 * upload and creation map a blank, "root" or "/" parent onto the same cached root id through
 * resolveParentId. createFolder checks findFolder before and after its POST, so asking twice for
 * the same name yields the existing folder instead of failing.
 */
package com.norvitix.lib.driver.google

import com.norvitix.lib.driver.DriveService
import com.norvitix.lib.driver.ErrorResponseException
import com.norvitix.lib.driver.model.Auth2Token
import com.norvitix.lib.driver.model.DriveFileInfo
import com.norvitix.lib.driver.model.SimpleDriveFile
import com.norvitix.lib.driver.model.SimpleDriveFileData
import com.norvitix.lib.driver.util.PathUtil
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.parameter
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.encodeURLQueryComponent
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import okio.Path.Companion.toPath
import java.util.concurrent.CancellationException
import kotlin.time.Instant

/**
 * folderId is never sent as a Drive id; it only ends up as the sourceId parameter in each file's
 * media url.
 */
class GoogleDriveService(
    val folderId: Long,
    val auth2Token: Auth2Token,
    val httpClient: HttpClient
) : DriveService {

    /**
     * Shared by getFolderFiles and resolveParentId; filled by the first call that needs the root
     * and never cleared, so later calls skip the extra request.
     */
    private var rootFileId: String? = null

    override suspend fun getFolderFiles(
        driveFile: SimpleDriveFile?,
        onlyDir: Boolean,
        size: Int,
        offset: String?
    ): Pair<SimpleDriveFileData, String?> {
        val fileId: String
        val filePath: String
        // A null driveFile stands for the drive root, whose path is fixed to "/".
        if (driveFile == null) {
            if (rootFileId == null) {
                rootFileId = getRootFileInfo().first
            }
            fileId = rootFileId!!
            filePath = "/"
        } else {
            fileId = driveFile.fileId
            // A missing path becomes "", so child paths are built from an empty base.
            filePath = driveFile.filePath ?: ""
        }
        // Only one page is fetched; the returned token goes back to the caller, who passes it in
        // as offset for the next page.
        val result = getChildInner(fileId, offset, size, onlyDir)
        // Each child path joins the folder path and the child name. The parent id is
        // driveFile?.fileId, so children listed at the root carry a null parent id.
        val children = result.first.map { file ->
            createDriveFileV2(
                file,
                PathUtil.path(filePath, file.name),
                folderId,
                driveFile?.fileId
            )
        }
        // The second value is the next page token, which is null once the listing is exhausted.
        return SimpleDriveFileData(
            fileId,
            filePath,
            driveFile?.extendId1,
            children
        ) to result.second
    }

    override suspend fun search(
        value: String,
        onlyDir: Boolean,
        size: Int,
        offset: String?
    ): Pair<List<DriveFileInfo>, String?> {
        // 转义 q 参数中的反斜杠和单引号
        val escapedValue = value.replace("\\", "\\\\").replace("'", "\\'")
        // Example: value it's escapes to it\'s, giving name contains 'it\'s' and trashed = false.
        // With onlyDir the folder mime type clause is appended, so folder filtering here happens
        // on the server, not on the client.
        val query = buildString {
            append("name contains '")
            append(escapedValue)
            append("' and trashed = false")
            if (onlyDir) {
                append(" and mimeType = '")
                append("application/vnd.google-apps.folder")
                append("'")
            }
        }
        // The query goes through parameter(), which lets Ktor encode it into the URL; getChildInner
        // encodes its own by hand.
        val response = httpClient.get("https://www.googleapis.com/drive/v3/files") {
            parameter("corpora", "user")
            parameter("q", query)
            parameter("pageSize", size)
            parameter("fields", "nextPageToken,files(id,name,createdTime,modifiedTime,size,mimeType,parents)")
            // A null or empty offset requests the first page.
            if (!offset.isNullOrEmpty()) {
                parameter("pageToken", offset)
            }
            header("Authorization", "${auth2Token.token_type} ${auth2Token.access_token}")
        }
        // Any non-2xx status throws ErrorResponseException carrying only the status code.
        if (response.status.value in 200..299) {
            val driveFileResponse = response.body<GoogleDriveFileResponse>()
            // Results come from many folders, so the path is left null and the parent id is the
            // first entry of the file's parents list, if any.
            val children = driveFileResponse.files.orEmpty().map { file ->
                createDriveFileV2(
                    file,
                    null,
                    folderId,
                    file.parents?.firstOrNull()
                )
            }
            return children to driveFileResponse.nextPageToken
        } else {
            throw ErrorResponseException(response.status.value)
        }
    }

    /**
     * Every failure, including a non-2xx response, is caught and returned as Result.failure, so
     * callers never see a thrown exception.
     */
    override suspend fun uploadFile(
        filePath: String,
        parent: String,
        driveId: String?
    ): Result<String> {
        return try {
            // Only the last path segment is uploaded as the name, e.g. /data/a/b.jpg becomes
            // b.jpg.
            val path = filePath.toPath()
            val parentFolderId = resolveParentId(parent)
            val metadata = buildJsonObject {
                put("name", path.name)
                put("parents", buildJsonArray {
                    add(parentFolderId)
                })
            }
            // uploadType=multipart sends the metadata JSON and the file content in one request.
            // GoogleDriveMultipartUploadContent is built from the serialized metadata and the
            // local path, and fields limits the reply to what GoogleDriveFile needs.
            val response: HttpResponse = httpClient.post(
                "https://www.googleapis.com/upload/drive/v3/files?uploadType=multipart&fields=id,name,mimeType,createdTime,modifiedTime,size"
            ) {
                header("Authorization", "${auth2Token.token_type} ${auth2Token.access_token}")
                setBody(
                    GoogleDriveMultipartUploadContent(
                        Json.encodeToString(JsonObject.serializer(), metadata),
                        path
                    )
                )
            }
            if (response.status.value in 200..299) {
                val file = response.body<GoogleDriveFile>()
                // Success yields the id Drive assigned to the new file.
                Result.success(file.id)
            } else {
                // The response body is put into the exception message so the server's error text
                // reaches the caller.
                val content = response.bodyAsText()
                throw ErrorResponseException(
                    response.status.value,
                    "http error ${response.status.value} $content"
                )
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    override suspend fun createFolder(
        parent: String,
        driveId: String?,
        name: String
    ): Result<SimpleDriveFile> {
        return try {
            // A blank name fails before any network call.
            if (name.isBlank()) {
                throw IllegalArgumentException("folder name is empty")
            }
            val parentFolderId = resolveParentId(parent)
            // An existing folder with the same name under the resolved parent is returned
            // unchanged, so repeated calls do not create duplicates. extendId1 keeps the parent as
            // the caller passed it, e.g. "root", not the resolved id.
            val existingFolder = findFolder(parentFolderId, name)
            if (existingFolder != null) {
                return Result.success(createFolderData(existingFolder, parent))
            }

            val metadata = buildJsonObject {
                put("name", name)
                put("mimeType", "application/vnd.google-apps.folder")
                put("parents", buildJsonArray {
                    add(parentFolderId)
                })
            }
            // The metadata goes as a JSON body; the folder mime type is what makes Drive create a
            // folder rather than an empty file.
            val response = httpClient.post(
                "https://www.googleapis.com/drive/v3/files?fields=id,name,mimeType,createdTime,modifiedTime,size"
            ) {
                header("Authorization", "${auth2Token.token_type} ${auth2Token.access_token}")
                contentType(ContentType.Application.Json)
                setBody(Json.encodeToString(JsonObject.serializer(), metadata))
            }
            if (response.status.value in 200..299) {
                val file = response.body<GoogleDriveFile>()
                Result.success(createFolderData(file, parent))
            } else {
                // 创建失败时再查一次，文件夹可能已存在
                findFolder(parentFolderId, name)?.let { folder ->
                    return Result.success(createFolderData(folder, parent))
                }
                // Reached only when the second lookup also finds nothing.
                val content = response.bodyAsText()
                throw ErrorResponseException(
                    response.status.value,
                    "http error ${response.status.value} $content"
                )
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * Blank, "root" and "/" all mean the drive root, which is fetched once and cached; any other
     * value is used as a Drive id as-is.
     */
    private suspend fun resolveParentId(parent: String): String {
        if (parent.isBlank() || parent == "root" || parent == "/") {
            if (rootFileId == null) {
                rootFileId = getRootFileInfo().first
            }
            return rootFileId!!
        }
        return parent
    }

    /**
     * 分页查找父目录下指定名称的文件夹
     */
    private suspend fun findFolder(parentId: String, name: String): GoogleDriveFile? {
        // Pages through folder-only listings of 100 entries, returning the first exact name match
        // and stopping once the page token comes back null or empty.
        var pageToken: String? = null
        do {
            val result = getChildInner(parentId, pageToken, 100, true)
            val folder = result.first.firstOrNull { file ->
                file.mimeType == "application/vnd.google-apps.folder" && file.name == name
            }
            if (folder != null) {
                return folder
            }
            pageToken = result.second
        } while (!pageToken.isNullOrEmpty())
        return null
    }

    /**
     * filePath is just the folder name, not a full path; size is 0 and url is empty. Missing
     * timestamps become 0.
     */
    private fun createFolderData(file: GoogleDriveFile, parent: String): SimpleDriveFile {
        return SimpleDriveFile(
            fileName = file.name,
            createTime = file.createdTime?.let { Instant.parse(it).toEpochMilliseconds() } ?: 0L,
            updateTime = file.modifiedTime?.let {
                Instant.parse(it).toEpochMilliseconds()
            } ?: 0L,
            fileLength = 0L,
            filePath = file.name,
            fileId = file.id,
            isDirectory = true,
            url = "",
            extendId1 = parent
        )
    }

    /**
     * Reads the metadata of the "root" alias to learn the real root id. Callers use only the first
     * value; the second is always "/".
     */
    private suspend fun getRootFileInfo(): Pair<String?, String> {
        val rootFileResponse = httpClient.get(
            "https://www.googleapis.com/drive/v3/files/root?fields=id,name,mimeType,spaces"
        ) {
            header("Authorization", "${auth2Token.token_type} ${auth2Token.access_token}")
        }
        if (rootFileResponse.status.value in 200..299) {
            val file = rootFileResponse.body<GoogleDriveFile>()
            return file.id to "/"
        } else {
            throw ErrorResponseException(rootFileResponse.status.value)
        }
    }

    /**
     * 获得父目录下的所有子文件夹以及文件
     */
    suspend fun getChildInner(
        parentId: String?,
        pageToken: String?,
        onlyDir: Boolean
    ): List<GoogleDriveFile> {
        // Without a parent id the query covers every non-trashed file the user can see.
        val query = buildString {
            if (parentId != null) {
                append("trashed = false and '${parentId}' in parents")
            } else {
                append("trashed = false")
            }
        }
        // The URL is assembled by hand on top of file_url, asking for up to 1000 entries per page
        // ordered by name.
        val url = buildString {
            append("$file_url&")
            append("q=")
            append(query.encodeURLQueryComponent())
            append("&pageSize=1000")
            append("&orderBy=name")
            append("&fields=nextPageToken,files(id,name,createdTime,modifiedTime,size,mimeType,parents)")
            if (pageToken != null) {
                append("&pageToken=")
                append(pageToken)
            }
        }
        val response = httpClient.get(url) {
            header("Authorization", "${auth2Token.token_type} ${auth2Token.access_token}")
        }
        // A non-2xx response throws ErrorResponseException carrying only the status code.
        val result = arrayListOf<GoogleDriveFile>()
        if (response.status.value in 200..299) {
            val driveFileResponse = response.body<GoogleDriveFileResponse>()
            val files = driveFileResponse.files
            if (files.isNullOrEmpty()) {
                return result
            } else {
                files.forEach {
                    // Folders are always kept and other files only when onlyDir is false; this
                    // filtering happens after the response arrives.
                    if ("application/vnd.google-apps.folder" == it.mimeType) {
                        result.add(it)
                    } else if (!onlyDir) {
                        result.add(it)
                    }
                }
                val nextPageToken = driveFileResponse.nextPageToken
                if (nextPageToken.isNullOrEmpty()) {
                    return result
                } else {
                    // When a page token is present, the next page is fetched recursively and
                    // appended, so the result grows page by page.
                    val nextPageTokenFiles = getChildInner(
                        parentId, nextPageToken, onlyDir
                    )
                    result.addAll(nextPageTokenFiles)
                }
            }
        } else {
            throw ErrorResponseException(response.status.value)
        }
        return result
    }

    /**
     * Fetches a single page of at most size entries and returns it with the next page token.
     * Because filtering is done client-side, a page can hold fewer than size entries even when
     * more pages follow.
     */
    suspend fun getChildInner(
        parentId: String?,
        pageToken: String?,
        size: Int,
        onlyDir: Boolean
    ): Pair<List<GoogleDriveFile>, String?> {
        val query = buildString {
            if (parentId != null) {
                append("trashed = false and '${parentId}' in parents")
            } else {
                append("trashed = false")
            }
        }
        val url = buildString {
            append("$file_url&")
            append("q=")
                .append(query.encodeURLQueryComponent())
                .append("&")
            append("pageSize=" + size)
            append("&orderBy=name")
            // nextPageToken is requested in fields so the token can be returned to the caller.
            append("&fields=files(id,name,createdTime,modifiedTime,size,mimeType)")
                .append(",nextPageToken,kind,incompleteSearch")
            if (!pageToken.isNullOrEmpty()) {
                append("&pageToken=").append(pageToken)
            }
        }
        val response = httpClient.get(url) {
            header("Authorization", "${auth2Token.token_type} ${auth2Token.access_token}")
        }
        val result = arrayListOf<GoogleDriveFile>()
        // Stays null on an empty page, which tells callers such as findFolder that paging has
        // ended. An error status throws ErrorResponseException.
        var nextPageToken: String? = null
        if (response.status.value in 200..299) {
            val driveFileResponse = response.body<GoogleDriveFileResponse>()
            val files = driveFileResponse.files
            if (!files.isNullOrEmpty()) {
                files.forEach {
                    if ("application/vnd.google-apps.folder" == it.mimeType) {
                        result.add(it)
                    } else if (!onlyDir) {
                        result.add(it)
                    }
                }
                nextPageToken = driveFileResponse.nextPageToken
            }
        } else {
            throw ErrorResponseException(response.status.value)
        }
        return result to nextPageToken
    }


    companion object {

        /**
         * Already carries corpora=user as the first query parameter, so builders append further
         * parameters with "&".
         */
        const val file_url = "https://www.googleapis.com/drive/v3/files?corpora=user"

        /**
         * 创建DriveFile
         */
        fun createDriveFile(
            mediaFile: GoogleDriveFile,
            path: String?,
            folderId: Long,
            parentId: String?
        ): SimpleDriveFile {
            // Drive timestamps are parsed as RFC 3339 instants into epoch milliseconds, and a
            // missing one becomes 0. isDirectory is true only for the Drive folder mime type.
            return SimpleDriveFile(
                fileName = mediaFile.name,
                createTime = mediaFile.createdTime?.let {
                    Instant.parse(it).toEpochMilliseconds()
                } ?: 0L,
                updateTime = mediaFile.modifiedTime?.let {
                    Instant.parse(it).toEpochMilliseconds()
                } ?: 0L,
                fileLength = mediaFile.size,
                filePath = path,
                fileId = mediaFile.id,
                isDirectory = "application/vnd.google-apps.folder" == mediaFile.mimeType,
                url = url(mediaFile.id, folderId),
                extendId1 = parentId
            )
        }

        /**
         * 创建DriveFile
         */
        fun createDriveFileV2(
            mediaFile: GoogleDriveFile,
            path: String?,
            folderId: Long,
            parentId: String?
        ): DriveFileInfo {
            // Keeps the raw GoogleDriveFile alongside the mapped SimpleDriveFile, so callers can
            // reach fields that were not mapped.
            return DriveFileInfo(
                file = createDriveFile(mediaFile, path, folderId, parentId),
                extendInfo = mediaFile
            )
        }

        /**
         * alt=media asks Drive for the file content instead of its metadata. Example: fileId abc
         * and folderId 7 give .../files/abc?alt=media&sourceId=7.
         */
        fun url(fileId: String, folderId: Long): String {
            return "https://www.googleapis.com/drive/v3/files/$fileId?alt=media" +
                    "&sourceId=$folderId"
        }
    }

}

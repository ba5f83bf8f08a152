/*
 * Implements DriveService on the Dropbox HTTP API by posting JSON to fixed endpoints with an
 * Authorization header built from auth2Token's token_type and access_token. Every call treats a
 * non-2xx status as an ErrorResponseException; the methods returning Result turn any thrown
 * exception into a failure. Returned Dropbox items become SimpleDriveFile or DriveFileInfo through
 * the companion helpers, with path_display as the file path. Paging uses Dropbox cursors returned
 * as the second element of a Pair, where null means no further page. Parents given as "id:" ids
 * are resolved to paths through get_metadata before child paths are built.
 */
package com.norvitix.lib.driver.dropbox

import com.norvitix.lib.driver.DriveService
import com.norvitix.lib.driver.ErrorResponseException
import com.norvitix.lib.driver.json
import com.norvitix.lib.driver.model.Auth2Token
import com.norvitix.lib.driver.model.DriveFileInfo
import com.norvitix.lib.driver.model.SimpleDriveFile
import com.norvitix.lib.driver.model.SimpleDriveFileData
import com.norvitix.lib.driver.util.StreamContent
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlin.time.Instant
import okio.Path.Companion.toPath
import java.util.concurrent.CancellationException

class DropboxDriveService(
    val folderId: Long,
    val auth2Token: Auth2Token,
    val httpClient: HttpClient
): DriveService {

    companion object {

        /**
         * Uses client_modified for both createdTime and modifiedTime, and 0 when it is absent. The
         * parent is the path before its last slash: "/a/b.txt" gives "/a" and "/b.txt" gives "".
         * The path must contain a slash, since lastIndexOf returns -1 otherwise and substring then
         * throws.
         */
        fun createDriveFile(item: DropboxDriveItem, path: String, folderId: Long): SimpleDriveFile {
            // Instant.parse expects ISO-8601 text and throws on anything else, so a malformed
            // timestamp fails the whole conversion.
            val timeMs = item.client_modified?.let { Instant.parse(it).toEpochMilliseconds() } ?: 0L
            return SimpleDriveFile(
                fileName = item.name,
                createTime = timeMs,
                updateTime = timeMs,
                fileLength = item.size,
                filePath = path,
                fileId = item.id,
                isDirectory = item.tag == "folder",
                url = url(item.id, folderId),
                parentFileId = path.substring(startIndex = 0, endIndex = path.lastIndexOf("/")),
                extendId1 = null
            )
        }

        /**
         * Keeps the untouched DropboxDriveItem as raw next to the converted file, so callers can
         * still read Dropbox-only fields.
         */
        fun createDriveFileV2(item: DropboxDriveItem, path: String, folderId: Long): DriveFileInfo {
            return DriveFileInfo(
                file = createDriveFile(item, path, folderId),
                extendInfo = item
            )
        }

        /**
         * The fileId and folderId are inserted into the query string exactly as given.
         */
        fun url(fileId: String, folderId: Long): String {
            return "https://content.dropboxapi.com/2/files/download?id=$fileId&sourceId=${folderId}"
        }

    }

    override suspend fun getFolderFiles(
        driveFile: SimpleDriveFile?,
        onlyDir: Boolean,
        size: Int,
        offset: String?
    ): Pair<SimpleDriveFileData, String?> {
        // A null driveFile means the root; getChildInner maps both "" and "/" to Dropbox's root
        // path "".
        val path = driveFile?.filePath ?: ""
        // Fetches one page of at most size entries, plus the cursor for the next page or null when
        // the listing is done.
        val (items, nextCursor) = getChildInner(path, offset, size)
        val files: List<DriveFileInfo> = items.filter { !onlyDir || it.tag == "folder" }
            .map { createDriveFileV2(it, it.path_display, folderId) }
        return Pair(
            SimpleDriveFileData(
                fileId = driveFile?.fileId ?: "",
                filePath = path,
                extendId1 = driveFile?.extendId1,
                files = files
            ),
            nextCursor
        )
    }

    override suspend fun search(
        value: String,
        onlyDir: Boolean,
        size: Int,
        offset: String?
    ): Pair<List<DriveFileInfo>, String?> {
        // A null or empty offset starts a new search; any other value is treated as the cursor
        // returned by the previous call and is sent to the continue endpoint.
        val url = if (offset.isNullOrEmpty()) "https://api.dropboxapi.com/2/files/search_v2"
        else "https://api.dropboxapi.com/2/files/search/continue_v2"
        val body = if (offset.isNullOrEmpty()) {
            buildJsonObject {
                put("query", value)
                put(
                    "options", buildJsonObject {
                        put("path", "")
                        // Dropbox accepts 1 to 1000 results per call, so a size of 0 becomes 1 and
                        // 5000 becomes 1000.
                        put("max_results", size.coerceIn(1, 1000))
                        put("file_status", "active")
                        put("filename_only", true)
                        // When only folders are wanted, the server is also asked to return only
                        // the folder category, which reduces what has to be filtered below.
                        if (onlyDir) {
                            put(
                                "file_categories",
                                buildJsonArray {
                                    add(buildJsonObject { put(".tag", "folder") })
                                }
                            )
                        }
                    }
                )
            }
        } else {
            buildJsonObject {
                // A continuation carries only the cursor, because the query and options are
                // already stored on the server side of that cursor.
                put("cursor", offset)
            }
        }

        val response = httpClient.post(url) {
            setBody(json.encodeToString(body))
            contentType(ContentType.Application.Json)
            header("Authorization", "${auth2Token.token_type} ${auth2Token.access_token}")
        }

        // The response body is read into the exception message so the Dropbox error details reach
        // the caller.
        if (response.status.value !in 200..299) {
            val text = response.bodyAsText()
            throw ErrorResponseException(response.status.value, "http error ${response.status.value} $text")
        }

        val searchResponse = json.decodeFromString<DropboxSearchResponse>(response.bodyAsText())
        // Each match wraps its item two levels deep; matches without metadata are dropped. Folders
        // are always kept, files only when onlyDir is false, and any other tag is discarded.
        val list =
            searchResponse.matches.orEmpty().mapNotNull { it.metadata?.metadata }
                .filter { it.tag == "folder" || (it.tag == "file" && !onlyDir) }
                .map { createDriveFileV2(it, it.path_display, folderId) }
        // The cursor is returned only while has_more is true, so a null second value tells the
        // caller to stop.
        return list to if (searchResponse.has_more) searchResponse.cursor else null
    }

    override suspend fun getFileDetail(fileId: String): Result<SimpleDriveFile> {
        return try {
            // The empty id and "/" both stand for the root, which is built locally as a folder
            // with no parent, without any network call.
            if (fileId.isEmpty() || fileId == "/") {
                Result.success(
                    SimpleDriveFile(
                        fileName = "/",
                        createTime = 0,
                        updateTime = 0,
                        fileLength = 0,
                        filePath = "/",
                        fileId = "",
                        isDirectory = true,
                        url = "",
                        parentFileId = null,
                        extendId1 = null
                    )
                )
            } else {
                // After the empty check, this rejects only ids that are non-empty but blank, such
                // as "  ".
                require(fileId.isNotBlank()) { "fileId is invalid" }
                val fileInfo = getMetadata(fileId)
                // check throws IllegalStateException, which the catch below converts into a failed
                // Result like any other error.
                check(fileInfo.tag == "file" || fileInfo.tag == "folder") {
                    "file is not available: $fileId"
                }
                val path = fileInfo.path_display
                check(path.startsWith("/")) {
                    "file path is missing or invalid: $fileId"
                }
                Result.success(createDriveFile(fileInfo, path, folderId))
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    override suspend fun uploadFile(
        filePath: String,
        parent: String,
        driveId: String?
    ): Result<String> {

        return try {
            val localPath = filePath.toPath()
            val parentPath = resolveParentPath(parent)
            // The remote name is the local file's name under the parent; for example, parent
            // "/docs" and local "/tmp/a.txt" give "/docs/a.txt".
            val remotePath = childPath(parentPath, localPath.name)
            val uploadArg = buildJsonObject {
                put("path", remotePath)
                // Overwrite mode without autorename replaces an existing file at the same path
                // instead of creating a renamed copy.
                put("mode", "overwrite")
                put("autorename", false)
                put("mute", false)
                put("strict_conflict", false)
            }
            val response = httpClient.post("https://content.dropboxapi.com/2/files/upload") {
                header("Authorization", "${auth2Token.token_type} ${auth2Token.access_token}")
                // Upload arguments go in the Dropbox-API-Arg header as JSON, because the body
                // carries the raw file bytes.
                header("Dropbox-API-Arg", json.encodeToString(uploadArg))
                contentType(ContentType.Application.OctetStream)
                setBody(StreamContent(localPath, ContentType.Application.OctetStream))
            }
            if (response.status.value !in 200..299) {
                throw ErrorResponseException(response.status.value, "http error ${response.status.value} ${response.bodyAsText()}")
            }
            // Only the Dropbox id of the stored file is returned, not its path.
            Result.success(response.body<DropboxDriveItem>().id)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    override suspend fun createFolder(parent: String, driveId: String?, name: String): Result<SimpleDriveFile> {
        return try {
            require(name.isNotBlank()) { "folder name is empty" }
            val parentPath = resolveParentPath(parent)
            // An existing folder with the same name is returned as it is, so repeated calls do not
            // create duplicates.
            findFolder(parentPath, name)?.let {
                return Result.success(
                    createDriveFile(
                        it,
                        it.path_display,
                        folderId
                    )
                )
            }

            val folderPath = childPath(parentPath, name)
            val body = buildJsonObject {
                put("path", folderPath)
                put("autorename", false)
            }
            val response = httpClient.post("https://api.dropboxapi.com/2/files/create_folder_v2") {
                setBody(json.encodeToString(body))
                contentType(ContentType.Application.Json)
                header("Authorization", "${auth2Token.token_type} ${auth2Token.access_token}")
            }
            if (response.status.value !in 200..299) {
                // The folder may already exist, e.g. created concurrently
                findFolder(parentPath, name)?.let {
                    return Result.success(
                        createDriveFile(
                            it,
                            it.path_display,
                            folderId
                        )
                    )
                }
                // Reached only when the create request failed and no matching folder can be found
                // afterwards.
                throw ErrorResponseException(response.status.value, "http error ${response.status.value} ${response.bodyAsText()}")
            }
            // create_folder_v2 wraps the new folder's item in a metadata field, which supplies
            // both the item and its path.
            val bodyValue = response.body<DropboxCreateFolderResponse>()

            Result.success(
                createDriveFile(
                    item = bodyValue.metadata,
                    path = bodyValue.metadata.path_display,
                    folderId = folderId
                )
            )
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    private fun childPath(parent: String, name: String): String {
        // Normalises the parent so the join adds exactly one slash: ("/", "x") gives "/x", ("/a/",
        // "x") gives "/a/x" and ("", "x") gives "/x".
        val parentPath = if (parent == "/") "" else parent.trimEnd('/')
        return if (parentPath.isBlank()) "/$name" else "$parentPath/$name"
    }

    // Parents given as "id:..." are resolved to their display path
    private suspend fun resolveParentPath(parent: String): String {
        if (parent.startsWith("id:")) {
            return getMetadata(parent).path_display
        }
        return parent
    }

    /**
     * The path argument may be a display path or an "id:" id, which is how resolveParentPath and
     * getFileDetail both use it.
     */
    private suspend fun getMetadata(path: String): DropboxDriveItem {
        val body = buildJsonObject {
            put("path", path)
            put("include_media_info", false)
            put("include_deleted", false)
            put("include_has_explicit_shared_members", false)
        }
        val response = httpClient.post("https://api.dropboxapi.com/2/files/get_metadata") {
            setBody(json.encodeToString(body))
            contentType(ContentType.Application.Json)
            header("Authorization", "${auth2Token.token_type} ${auth2Token.access_token}")
        }
        if (response.status.value !in 200..299) {
            throw ErrorResponseException(response.status.value, "http error ${response.status.value} ${response.bodyAsText()}")
        }
        return response.body()
    }

    /**
     * Scans the parent 100 entries at a time and stops at the first folder whose name matches
     * exactly, case included. It returns null only after the last page has been checked.
     */
    private suspend fun findFolder(parent: String, name: String): DropboxDriveItem? {
        var cursor: String? = null
        while (true) {
            val (items, nextCursor) = getChildInner(parent, cursor, 100)
            items.firstOrNull { it.tag == "folder" && it.name == name }?.let { return it }
            if (nextCursor.isNullOrEmpty()) {
                return null
            }
            cursor = nextCursor
        }
    }

    /**
     * Collects every child of path by requesting pages of up to 2000 entries and calling itself
     * again with each returned cursor. Each further page adds one level of recursion.
     */
    suspend fun getChildInner(path: String, cursor: String?): List<DropboxDriveItem> {
        val realPath = if (path == "/") "" else path
        val listRequest = DropboxFileListRequest(
            limit = 2000,
            path = realPath,
            recursive = false,
            cursor = cursor
        )
        // A null cursor starts a listing; any cursor, even an empty one, goes to the continue
        // endpoint.
        val url = if (cursor == null) {
            "https://api.dropboxapi.com/2/files/list_folder"
        } else {
            "https://api.dropboxapi.com/2/files/list_folder/continue"
        }

        val response = httpClient.post(url) {
            setBody(json.encodeToString(listRequest))
            contentType(ContentType.Application.Json)
            header("Authorization", "${auth2Token.token_type} ${auth2Token.access_token}")
        }
        if (response.status.value !in 200..299) {
            // Unlike the other requests, this error carries only the status code and not the
            // response text.
            throw ErrorResponseException(response.status.value)
        }
        val body = response.body<DropboxDriveFileResponse>()
        val list = mutableListOf<DropboxDriveItem>()
        body.entries?.let { list.addAll(it) }
        // Stops when the server reports no more entries or sends no cursor to continue with.
        return if (!body.has_more || body.cursor == null) {
            list
        } else {
            list.addAll(getChildInner(path, body.cursor))
            return list
        }
    }

    /**
     * Fetches a single page, using size as the Dropbox limit, and leaves it to the caller to
     * request further pages with the returned cursor.
     */
    suspend fun getChildInner(path: String, cursor: String?, size: Int): Pair<List<DropboxDriveItem>, String?> {
        val realPath = if (path == "/") "" else path
        val listRequest = DropboxFileListRequest(
            limit = size,
            path = realPath,
            recursive = false,
            cursor = cursor
        )
        val url = if (cursor == null) {
            "https://api.dropboxapi.com/2/files/list_folder"
        } else {
            "https://api.dropboxapi.com/2/files/list_folder/continue"
        }

        val response = httpClient.post(url) {
            setBody(json.encodeToString(listRequest))
            contentType(ContentType.Application.Json)
            header("Authorization", "${auth2Token.token_type} ${auth2Token.access_token}")
        }
        if (response.status.value !in 200..299) {
            throw ErrorResponseException(response.status.value)
        }
        val body = response.body<DropboxDriveFileResponse>()
        val list = mutableListOf<DropboxDriveItem>()
        body.entries?.let { list.addAll(it) }
        // The cursor is passed on only while has_more is true; callers such as findFolder and
        // getFolderFiles stop when it is null.
        val nextCursor = if (body.has_more) body.cursor else null
        return list to nextCursor
    }
}

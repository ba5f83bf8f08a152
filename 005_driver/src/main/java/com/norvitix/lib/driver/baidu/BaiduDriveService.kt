package com.norvitix.lib.driver.baidu

import com.norvitix.lib.driver.DriveService
import com.norvitix.lib.driver.ErrorResponseException
import com.norvitix.lib.driver.json
import com.norvitix.lib.driver.model.Auth2Token
import com.norvitix.lib.driver.model.DriveFileInfo
import com.norvitix.lib.driver.model.SimpleDriveFile
import com.norvitix.lib.driver.model.SimpleDriveFileData
import com.norvitix.lib.driver.util.IMD5
import com.norvitix.lib.driver.util.Logger

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.request.forms.MultiPartFormDataContent
import io.ktor.client.request.forms.formData
import io.ktor.client.request.forms.submitForm
import io.ktor.client.statement.bodyAsText
import io.ktor.http.Headers
import io.ktor.http.HttpHeaders
import io.ktor.http.encodeURLParameter
import io.ktor.http.isSuccess
import io.ktor.http.parameters

import java.util.concurrent.CancellationException

import kotlinx.serialization.decodeFromString

import okio.FileSystem
import okio.Path
import okio.Path.Companion.toPath
import okio.buffer

/**
 * folderId is stamped into the url of every file built here as its sourceId. auth2Token is read on
 * each request, so whatever token it holds at that moment is the one sent.
 */
class BaiduDriveService(val folderId: Long,
                   val auth2Token: Auth2Token,
                   val httpClient: HttpClient,
                   private val iMD5: IMD5,
                   private val appName: String
) : DriveService {

    companion object {

        /**
         * Page size used only by findFileByPath while it scans a parent folder.
         */
        private const val PAGE_COUNT = 100

        /**
         * Times are multiplied by 1000, so seconds become milliseconds. The parent path is
         * everything before the last '/', so "/a/b.txt" gives "/a" and "/b.txt" gives "". path
         * must contain a '/'. fileId is fs_id as a string, and isdir == 1 marks a folder.
         */
        fun createDriveFile(baiduDriveItem: BaiduDriveItem, path: String, folderId: Long) : SimpleDriveFile {
            return SimpleDriveFile(
                baiduDriveItem.server_filename ?: "", baiduDriveItem.server_ctime * 1000L, baiduDriveItem.server_mtime * 1000L,
                baiduDriveItem.size, path, baiduDriveItem.fs_id.toString(), baiduDriveItem.isdir == 1, url(baiduDriveItem.fs_id, folderId),
                path.substring(0, path.lastIndexOf("/")), null
            )
        }

        /**
         * Pairs the converted SimpleDriveFile with the raw BaiduDriveItem, so callers keep every
         * server field.
         */
        fun createDriveFileV2(baiduDriveItem: BaiduDriveItem, path: String, folderId: Long) : DriveFileInfo {
            val info = createDriveFile(baiduDriveItem, path, folderId)
            return DriveFileInfo(info, baiduDriveItem)
        }

        fun url(fileId: Long, folderId: Long) = "https://pan.baidu.com/rest/2.0/xpan/multimedia?method=filemetas&fs_id=$fileId&sourceId=$folderId"
    }

    /**
     * offset is the numeric start index as a string, and null means 0. A null driveFile lists the
     * root "/".
     */
    override suspend fun getFolderFiles(
        driveFile: SimpleDriveFile?, onlyDir: Boolean,
        size: Int,
        offset: String?
    ): Pair<SimpleDriveFileData, String?> {
        val path = driveFile?.filePath ?: "/"
        val files = getFiles(path, offset, size, onlyDir)
        // A page counts as full when it holds at least size items, and then the next token is the
        // old offset plus size. For example, offset "100", size 100 and 100 items give "200". A
        // last page that is exactly full still yields a token, and the next call then returns an
        // empty page.
        val next = if (files.size > size - 1) {
            if (offset == null) "$size" else "${size + offset.toInt()}"
        } else null
        return Pair(SimpleDriveFileData(driveFile?.fileId ?: "",
            path,
            driveFile?.extendId1,
            files.map {
                // Child paths are joined to the parent path, and the root case avoids a double
                // slash such as "//x".
                createDriveFileV2(it,
                    if (path == "/") "/${it.server_filename}" else "$path/${it.server_filename}",
                    this@BaiduDriveService.folderId)
            }
        ), next)
    }

    override suspend fun search(
        value: String,
        onlyDir: Boolean,
        size: Int,
        offset: String?
    ): Pair<List<DriveFileInfo>, String?> {
        // Search tokens are 1-based page numbers, unlike the start offsets used for listing.
        val pageNo = offset?.toIntOrNull() ?: 1
        val response = httpClient.get("https://pan.baidu.com/rest/2.0/xpan/file") {
            parameter("method", "search")
            parameter("access_token", auth2Token.access_token)
            parameter("key", value)
            // Searches recursively from the root, so results can come from any folder.
            parameter("dir", "/")
            parameter("recursion", 1)
            parameter("page", pageNo)
            parameter("num", size)
            parameter("web", 0)
        }
        if (!response.status.isSuccess()) {
            throw ErrorResponseException(response.status.value)
        } else {
            val body = json.decodeFromString<BaiduFileResponse>(response.bodyAsText())
            if (body.errno != 0) {
                throw ErrorResponseException(body.errno)
            } else {
                val files = (body.list ?: emptyList())
                    .filter { !onlyDir || it.isdir == 1 }
                val data = files.map {
                    // When the server sends no path, the item is treated as sitting in the root.
                    val path = it.path ?: "/${it.server_filename}"
                    createDriveFileV2(it, path, folderId)
                }
                val nextPageToken = if (body.has_more == 1) {
                    "${pageNo + 1}"
                } else {
                    null
                }
                return Pair(data, nextPageToken)
            }
        }
    }

    /**
     * fileId is either an absolute path starting with '/' or a positive numeric fs_id. Every error
     * other than cancellation comes back as Result.failure.
     */
    override suspend fun getFileDetail(fileId: String): Result<SimpleDriveFile> {
        return try {
            if (fileId.isEmpty() || fileId == "/") {
                // The root is built locally with no request, because it has no fs_id or parent
                // path.
                return Result.success(SimpleDriveFile("/", 0L, 0L, 0L, "/", "", true, "", null, null))
            }
            val driveFile = if (fileId.startsWith("/")) {
                // Trailing slashes are removed, so "/a/b/" is looked up as "/a/b".
                findFileByPath(fileId.trimEnd('/'))
            } else {
                // Values that are not numbers, or are zero or negative, are rejected before any
                // request is made.
                val fsId = fileId.toLongOrNull().takeIf { it != null && it > 0L }
                    ?: throw IllegalArgumentException("fileId is invalid")
                fetchFileDetail(fsId)
            }
            // The root is excluded here because createDriveFile needs a non-root path that has a
            // parent.
            val path = driveFile.path?.takeIf { it.startsWith("/") && it != "/" }
                ?: throw IllegalStateException("file path is missing or invalid")
            // When the server name is missing or blank, the last path segment is used, so
            // "/a/b.txt" gives "b.txt".
            val serverFileName = driveFile.server_filename
                ?.takeIf { it.isNotEmpty() }
                ?: path.substringAfterLast('/')
            Result.success(
                createDriveFile(
                    driveFile.copy(server_filename = serverFileName),
                    path,
                    folderId
                )
            )
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * Sends fsids as a one-element JSON array and returns the item whose fs_id matches the one
     * requested.
     */
    private suspend fun fetchFileDetail(fsId: Long): BaiduDriveItem {
        val response = httpClient.get("https://pan.baidu.com/rest/2.0/xpan/multimedia") {
            parameter("method", "filemetas")
            parameter("access_token", auth2Token.access_token)
            parameter("fsids", "[$fsId]")
        }
        if (!response.status.isSuccess()) {
            throw ErrorResponseException(response.status.value)
        }
        val body = json.decodeFromString<BaiduFileResponse>(response.bodyAsText())
        if (body.errno != 0) {
            throw ErrorResponseException(body.errno, body.errmsg ?: "file detail failed: ${body.errno}")
        }
        return body.list
            ?.firstOrNull { it.fs_id == fsId }
            ?: throw IllegalStateException("file detail is missing: $fsId")
    }

    /**
     * Splits the path into parent and name. "/a/b" gives "/a" and "b", while "/b" gives an empty
     * parent, which becomes "/". It then lists the parent page by page until it finds a match or
     * runs out of next tokens.
     */
    private suspend fun findFileByPath(path: String): BaiduDriveItem {
        val parentPath = path.substringBeforeLast('/').ifEmpty { "/" }
        val fileName = path.substringAfterLast('/')
        var pageToken: String? = null
        do {
            val (files, nextPageToken) = getFilesWithNext(parentPath, pageToken, PAGE_COUNT, false)
            val file = files.firstOrNull {
                // Matches on the full path, or on the name alone when the server leaves path out.
                it.path == path || (it.path == null && it.server_filename == fileName)
            }
            if (file != null) {
                // The item is returned with the requested path, so getFileDetail always receives a
                // path.
                return file.copy(path = path)
            }
            pageToken = nextPageToken
        } while (pageToken != null)
        throw IllegalStateException("file not found: $path")
    }

    override suspend fun uploadFile(
        filePath: String,
        parent: String,
        driveId: String?
    ): Result<String> {
        return try {
            val requestUrl =
                "https://pan.baidu.com/rest/2.0/xpan/file?method=precreate&access_token=${auth2Token.access_token}"
            val fPath = filePath.toPath()
            // The whole-file MD5 is the only block_list entry, because the file is later sent as
            // one part. The same value must be sent again to create.
            val md5 = iMD5.md5(filePath)
            val formFileds = HashMap<String, String>()
            formFileds["method"] = "precreate"
            formFileds["access_token"] = auth2Token.access_token
            // Files always land directly in the app folder under their local name, whatever the
            // parent argument is.
            formFileds["path"] = "/apps/$appName/${fPath.name}"
            formFileds["size"] = FileSystem.SYSTEM.metadata(fPath).size.toString()
            formFileds["isdir"] = "0"
            formFileds["block_list"] = "[\"$md5\"]"
            formFileds["autoinit"] = "1"
            formFileds["rtype"] = "1"
            val response = httpClient.submitForm(requestUrl, parameters {
                formFileds.forEach { (key, value) ->
                    append(key, value)
                }
            })
            if (response.status.isSuccess()) {
                val body = response.body<BaiduPreCreateResponse>()
                if (body.errno != 0) {
                    throw ErrorResponseException(body.errno)
                } else {
                    // The uploadid from precreate must be passed to both the part upload and
                    // create.
                    return uploadFilePart(fPath, body.uploadid!!, md5)
                }
            } else {
                throw ErrorResponseException(response.status.value)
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
        return Result.success(SimpleDriveFile(name, 0L, 0L, 0L, "", parent, false, "", parent, driveId))
    }

    /**
     * Uploads the whole file as a single part (partseq 0), then calls completeUpload once the
     * server accepts it.
     */
    private suspend fun uploadFilePart(
        fPath: Path,
        uploadId: String, md5: String
    ): Result<String> {
        val requestUrl = "https://d.pcs.baidu.com/rest/2.0/pcs/superfile2"
        val formFileds = HashMap<String, String>()
        formFileds["method"] = "upload"
        formFileds["access_token"] = auth2Token.access_token
        formFileds["type"] = "tmpfile"
        formFileds["path"] = "/apps/$appName/${fPath.name}"
        formFileds["uploadid"] = uploadId
        formFileds["partseq"] = "0"
        // The fields go into the query string, only the file goes into the multipart body
        val response = httpClient.post(requestUrl) {
            formFileds.forEach { (key, value) ->
                parameter(key, value)
            }
            setBody(MultiPartFormDataContent(formData {
                // The whole file is read into memory before it is sent, so memory use grows with
                // file size.
                val bytes = FileSystem.SYSTEM.source(fPath).buffer().use {
                    it.readByteArray()
                }
                append("file", bytes, Headers.build {
                    append(HttpHeaders.ContentDisposition, "filename=\"${fPath.name}\"")
                })
            }))
        }
        if (response.status.isSuccess()) {
            val body = json.decodeFromString<BaiduUploadResponse>(response.bodyAsText())
            if (body.errno != 0) {
                return Result.failure(ErrorResponseException(body.errno))
            }else {
                return completeUpload(fPath, md5, uploadId)
            }
        }else {
            return Result.failure(ErrorResponseException(response.status.value))
        }
    }

    /**
     * Finishes the upload with the same path, size, block_list and uploadid that precreate used.
     * On success it returns the uploadid as the Result value.
     */
    private suspend fun completeUpload(
        fPath: Path,
        md5: String,
        uploadId: String
    ): Result<String> {
        val requestUrl =
            "https://pan.baidu.com/rest/2.0/xpan/file?method=create&access_token=${auth2Token.access_token}"
        val formFileds = HashMap<String, String>()
        formFileds["method"] = "create"
        formFileds["access_token"] = auth2Token.access_token
        formFileds["path"] = "/apps/$appName/${fPath.name}"
        formFileds["size"] = FileSystem.SYSTEM.metadata(fPath).size.toString()
        formFileds["isdir"] = "0"
        formFileds["block_list"] = "[\"$md5\"]"
        formFileds["uploadid"] = uploadId
        val response = httpClient.submitForm(requestUrl, parameters {
            formFileds.forEach { (key, value) ->
                append(key, value)
            }
        })
        if (response.status.isSuccess()) {
            val responseText = response.bodyAsText()
            val body = json.decodeFromString<BaiduUploadResponse>(responseText)
            return if (body.errno == 0) {
                Result.success(uploadId)
            }else {
                Result.failure(ErrorResponseException(body.errno))
            }
        }else {
            return Result.failure(ErrorResponseException(response.status.value))
        }
    }

    /**
     * Uses the same next-token rule as getFolderFiles. A non-numeric offset makes toInt throw.
     */
    suspend fun getFilesWithNext(parentPath: String, offset: String?, size: Int, onlyDir: Boolean): Pair<List<BaiduDriveItem>, String?> {
        val files = getFiles(parentPath, offset, size, onlyDir)
        val nextTokenFilesOffset = if (files.size > size - 1) {
            if (offset == null) {
                "$size"
            } else {
                "${size + offset.toInt()}"
            }
        } else {
            null
        }
        return Pair(files, nextTokenFilesOffset)
    }

    /**
     * start is the zero-based index of the first item, and it defaults to "0" when null. The
     * parent path is URL-encoded, and folder=1 limits the listing to folders.
     */
    suspend fun getFiles(parentPath: String, start: String?, size: Int, onlyDir: Boolean): List<BaiduDriveItem> {
        val filesOffset = start ?: "0"
        var requestUrl = "https://pan.baidu.com/rest/2.0/xpan/file?method=list&access_token=${auth2Token.access_token}&dir=${parentPath.encodeURLParameter()}&start=${filesOffset}&limit=$size"
        if (onlyDir) {
            requestUrl += "&folder=1"
        }
        val allFiles = ArrayList<BaiduDriveItem>()
        val response = httpClient.get(requestUrl)
        if (!response.status.isSuccess()) {
            // On HTTP 429 the Retry-After header is only logged, and the same exception as any
            // other HTTP error is then thrown.
            if (response.status.value == 429) {
                val retryAfter = response.headers["Retry-After"]
                if (retryAfter != null) {
                    Logger.d(retryAfter)
                }
                throw ErrorResponseException(response.status.value)
            }else {
                throw ErrorResponseException(response.status.value)
            }
        }else {
            val body = response.body<BaiduFileResponse>()
            if (body.errno != 0) {
                throw ErrorResponseException(body.errno)
            }
            val files = body.list
            // A missing or empty list gives an empty result instead of an error.
            if (!files.isNullOrEmpty()) {
                for (driveItem in files) {
                    allFiles.add(driveItem)
                }
            }
            return allFiles
        }
    }
}

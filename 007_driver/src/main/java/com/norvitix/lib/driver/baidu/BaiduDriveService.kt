/*
 * Connects to Baidu's xpan REST API to list a remote folder page by page and to upload one local
 * file. Listing goes from getFolderFiles or getFilesWithNext into getFiles, and each returned
 * BaiduDriveItem is mapped to a SimpleDriveFile by createDriveFile. Uploading runs three requests
 * in order: precreate in uploadFile, a single-part upload in uploadFilePart, then create in
 * completeUpload. Each step moves on only after an HTTP 2xx status and an errno of 0. Every
 * request uses the shared HttpClient and the access_token from auth2Token, and the whole file is
 * sent as one block identified by its MD5.
 */
package com.norvitix.lib.driver.baidu

import com.norvitix.lib.driver.DriveService
import com.norvitix.lib.driver.ErrorResponseException
import com.norvitix.lib.driver.json
import com.norvitix.lib.driver.model.Auth2Token
import com.norvitix.lib.driver.model.SimpleDriveFile
import com.norvitix.lib.driver.model.SimpleDriveFileData
import com.norvitix.lib.driver.util.IMD5
import com.norvitix.lib.driver.util.Logger
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.parameter
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.request.forms.MultiPartFormDataContent
import io.ktor.client.request.forms.formData
import io.ktor.client.request.forms.submitForm
import io.ktor.client.statement.HttpStatement
import io.ktor.client.statement.bodyAsText
import io.ktor.http.Headers
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpMethod
import io.ktor.http.encodeURLParameter
import io.ktor.http.parameters
import okio.FileSystem
import okio.Path
import okio.Path.Companion.toPath
import okio.buffer
import java.util.concurrent.CancellationException

/**
 * DriveService for one Baidu account; folderId is written only into the file URLs and plays no
 * part in listing or uploading.
 */
class BaiduDriveService(
    val folderId: Long,
    val auth2Token: Auth2Token,
    val httpClient: HttpClient,
    private val iMD5: IMD5
) : DriveService {

    companion object {

        /**
         * Server timestamps are in seconds and become milliseconds, so 60 becomes 60000. A null
         * file name becomes an empty string, and only isdir == 1 marks a directory.
         */
        fun createDriveFile(
            item: BaiduDriveItem,
            path: String, folderId: Long
        ): SimpleDriveFile {
            return SimpleDriveFile(
                fileName = item.server_filename ?: "",
                createTime = item.server_ctime * 1000L,
                updateTime = item.server_mtime * 1000L,
                fileLength = item.size,
                filePath = path,
                fileId = item.fs_id.toString(),
                isDirectory = item.isdir == 1,
                url = url(item.fs_id, folderId)
            )
        }

        /**
         * Builds a filemetas URL from fs_id and folderId given as sourceId; the URL holds no
         * access token.
         */
        fun url(
            fileId: Long,
            folderId: Long
        ): String {
            return "https://pan.baidu.com/rest/2.0/xpan/multimedia?method=filemetas&fs_id=$fileId&sourceId=$folderId"
        }

        private const val PAGE_COUNT = 100
    }

    override suspend fun getFolderFiles(
        driveFile: SimpleDriveFile?,
        onlyDir: Boolean,
        size: Int,
        offset: String?
    ): Pair<SimpleDriveFileData, String?> {
        // A null driveFile means the drive root "/".
        val path = driveFile?.filePath ?: "/"
        val result = getFiles(path, offset, size, onlyDir)
        val list = ArrayList<SimpleDriveFile>(result.size)
        for (item in result) {
            // Avoids a double slash: a child of the root becomes "/a.mp3", while a child of
            // "/Music" becomes "/Music/a.mp3".
            val itemPath = if (path == "/") {
                "/${item.server_filename}"
            } else {
                "$path/${item.server_filename}"
            }
            val file = createDriveFile(item, itemPath, folderId)
            list.add(file)
        }

        // A full page means more may follow, so the next offset is the old one plus size. With
        // size 100 and offset "200", 100 items give "300" and 99 give null. A folder that ends
        // exactly on a page edge costs one more call that returns empty, and an offset that is not
        // an integer throws NumberFormatException.
        val nextOffset =
            if (list.size > size - 1) (if (offset == null) size.toString() else (size + offset.toInt()).toString()) else null
        return Pair(
            SimpleDriveFileData(
                fileId = driveFile?.fileId ?: "",
                filePath = path,
                extendId1 = driveFile?.extendId1,
                files = list
            ), nextOffset
        )
    }

    /**
     * Uploads the file to /apps/PureMusic/ under its own name, so the local directories are
     * dropped. On success it returns the uploadid. Every exception except cancellation comes back
     * as a failed Result, including those thrown in the two later steps.
     */
    override suspend fun uploadFile(
        filePath: String,
        parent: String,
        driveId: String?
    ): Result<String> {
        try {
            val uploadUrl =
                "https://pan.baidu.com/rest/2.0/xpan/file?method=precreate&access_token=${auth2Token.access_token}"
            val path = filePath.toPath()
            // With a single part, the MD5 of the whole file is the only entry in block_list.
            val md5 = iMD5.md5(filePath)

            val params = HashMap<String, String>()
            params["method"] = "precreate"
            params["access_token"] = auth2Token.access_token
            params["path"] = "/apps/PureMusic/" + path.name // 云盘中的目标路径
            // The size comes from the local file's metadata, so a missing file throws here and
            // ends up as a failure through the catch below.
            params["size"] = FileSystem.SYSTEM.metadata(path).size.toString()
            params["isdir"] = "0"
            params["block_list"] = "[\"${md5}\"]"
            params["autoinit"] = "1"
            params["rtype"] = "1"

            val response = httpClient.submitForm(uploadUrl, parameters {
                params.forEach {
                    append(it.key, it.value)
                }
            })
            // A status outside 2xx fails with the HTTP status code; a 2xx status with a non-zero
            // errno fails with that errno.
            if (response.status.value in 200..299) {
                val createPartFileResponse: BaiduPreCreateResponse = response.body()
                if (createPartFileResponse.errno != 0) {
                    return Result.failure(ErrorResponseException(createPartFileResponse.errno))
                }
                // If errno is 0 but uploadid is absent, this throws NullPointerException, which
                // the generic catch returns as a failure.
                val uploadid = createPartFileResponse.uploadid!!

                return uploadFilePart(path, uploadid, md5)
            } else {
                return Result.failure(ErrorResponseException(response.status.value))
            }

        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            return Result.failure(e)
        }
    }

    /**
     * Sends the whole file as part 0 of the temporary upload, then chains into completeUpload. The
     * file is read fully into memory, so memory use grows with file size.
     */
    private suspend fun uploadFilePart(
        path: Path,
        uploadid: String,
        md5: String
    ): Result<String> {
        val uploadUrl =
            "https://d.pcs.baidu.com/rest/2.0/pcs/superfile2"

        val params = HashMap<String, String>()
        params["method"] = "upload"
        params["access_token"] = auth2Token.access_token
        params["type"] = "tmpfile"
        params["path"] = "/apps/PureMusic/" + path.name
        params["uploadid"] = uploadid
        params["partseq"] = "0"

        val httpRequestBuilder = HttpRequestBuilder()
        httpRequestBuilder.method = HttpMethod.Post
        httpRequestBuilder.url(uploadUrl)

        // The method, token, path, uploadid and partseq go in the query string; the body carries
        // only the multipart file field.
        params.forEach {
            httpRequestBuilder.parameter(it.key, it.value)
        }
        val file = FileSystem.SYSTEM.source(path).buffer().use { it.readByteArray() }
        httpRequestBuilder.setBody(
            MultiPartFormDataContent(formData {
                append("file", file, Headers.build {
                    append(HttpHeaders.ContentDisposition, "filename=\"${path.name}\"")
                })
            }))
        httpRequestBuilder.bodyType = null

        // Runs the hand-built request with the shared client.
        val httpStatement = HttpStatement(httpRequestBuilder, httpClient)
        val response = httpStatement.execute()
        if (response.status.value in 200..299) {
            val responseText = response.bodyAsText()
            val uploadResponse =
                json.decodeFromString<BaiduUploadResponse>(responseText)
            if (uploadResponse.errno != 0) {
                return Result.failure(ErrorResponseException(uploadResponse.errno))
            }

            return completeUpload(path, md5, uploadid)
        } else {
            return Result.failure(ErrorResponseException(response.status.value))
        }
    }

    /**
     * Asks the server to build the final file from the uploaded part. It sends the same path, size
     * and block_list that precreate used, and on success returns the uploadId rather than a server
     * file id.
     */
    private suspend fun completeUpload(
        path: Path, md5: String, uploadId: String
    ): Result<String> {
        val uploadUrl =
            "https://pan.baidu.com/rest/2.0/xpan/file?method=create&access_token=${auth2Token.access_token}"


        val params = HashMap<String, String>()
        params["method"] = "create"
        params["access_token"] = auth2Token.access_token
        params["path"] = "/apps/PureMusic/" + path.name // 云盘中的目标路径
        params["size"] = FileSystem.SYSTEM.metadata(path).size.toString()
        params["isdir"] = "0"
        params["block_list"] = "[\"${md5}\"]"
        params["uploadid"] = uploadId

        val response = httpClient.submitForm(uploadUrl, parameters {
            params.forEach {
                append(it.key, it.value)
            }
        })
        if (response.status.value in 200..299) {
            val responseText = response.bodyAsText()
            val uploadResponse =
                json.decodeFromString<BaiduUploadResponse>(responseText)
            return if (uploadResponse.errno == 0) {
                Result.success(uploadId)
            } else {
                Result.failure(ErrorResponseException(uploadResponse.errno))
            }
        } else {
            return Result.failure(ErrorResponseException(response.status.value))
        }
    }

    /**
     * Returns raw BaiduDriveItems together with the next offset, using the same full-page rule as
     * getFolderFiles.
     */
    suspend fun getFilesWithNext(
        parentPath: String, offset: String?, size: Int, onlyDir: Boolean
    ): Pair<List<BaiduDriveItem>, String?> {
        val result = getFiles(parentPath, offset, size, onlyDir)

        val nextOffset =
            if (result.size > size - 1) (if (offset == null) size.toString() else (size + offset.toInt()).toString()) else null
        return Pair(result, nextOffset)
    }

    /**
     * Unlike the upload path, this throws ErrorResponseException instead of returning a Result. A
     * missing or empty list yields an empty result, and start defaults to "0".
     */
    suspend fun getFiles(
        parentPath: String,
        start: String?,
        size: Int,
        onlyDir: Boolean
    ): List<BaiduDriveItem> {

        val start = start ?: "0"
        // parentPath is URL-encoded because it may contain slashes, spaces or non-ASCII names.
        var url =
            "https://pan.baidu.com/rest/2.0/xpan/file?method=list&access_token=${auth2Token.access_token}&dir=${parentPath.encodeURLParameter()}&start=$start&limit=$size"
        if (onlyDir) {
            // folder=1 limits the listing to directories.
            url += "&folder=1"
        }

        val httpRequestBuilder = HttpRequestBuilder()
        httpRequestBuilder.url(url)
        httpRequestBuilder.method = HttpMethod.Get

        val result = mutableListOf<BaiduDriveItem>()
        val response = HttpStatement(httpRequestBuilder, httpClient).execute()
        if (response.status.value in 200..299) {
            val baiduResponse: BaiduFileResponse = response.body()
            if (baiduResponse.errno == 0) {
                baiduResponse.list?.let {
                    if (it.isNotEmpty()) {
                        result.addAll(it)
                    }
                }
                return result
            } else {
                throw ErrorResponseException(baiduResponse.errno)
            }
        } else if (response.status.value == 429) {
            // On 429 the Retry-After header is only logged; the code does not retry and throws
            // like any other non-2xx status.
            response.headers["Retry-After"]?.let {
                Logger.d(it)
            }
            throw ErrorResponseException(response.status.value)
        } else {
            throw ErrorResponseException(response.status.value)
        }
    }
}

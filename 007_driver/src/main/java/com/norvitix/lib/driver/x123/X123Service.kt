/*
 * Lists folder contents and uploads local files for a DriveService backed by the HTTP API at
 * API_URL. Listing goes from getFolderFiles to getFiles, which fetches one page of children, drops
 * trashed entries and builds each child's path, and then through createDriveFile to
 * SimpleDriveFile. Uploading goes from uploadFile, which posts the file's MD5 and size, to
 * doUploadSlice, which sends the bytes, and then to finishUploadSlice, which completes the upload.
 * Every request carries the Authorization header built from auth2Token plus a Platform header. A
 * non-2xx status raises ErrorResponseException and a nonzero body code raises
 * ErrorServerException.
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
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.parameter
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.request.forms.MultiPartFormDataContent
import io.ktor.client.request.forms.formData
import io.ktor.http.ContentType
import io.ktor.http.Headers
import io.ktor.http.HttpHeaders
import io.ktor.http.contentType

import java.util.ArrayList
import java.util.HashMap

import kotlin.Pair
import kotlin.text.replace

import kotlinx.datetime.LocalDateTime
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toInstant
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

import okio.FileSystem
import okio.Path
import okio.Path.Companion.toPath
import okio.buffer
import java.util.concurrent.CancellationException

/**
 * folderId is used only as the sourceId in download URLs; auth2Token is read on every request, so
 * it must hold a valid token before any call.
 */
class X123Service(
    val folderId: Long,
    val auth2Token: Auth2Token,
    val httpClient: HttpClient,
    private val imD5: IMD5,
) : DriveService{

    override suspend fun getFolderFiles(
        driveFile: SimpleDriveFile?,
        onlyDir: Boolean,
        size: Int,
        offset: String?
    ): Pair<SimpleDriveFileData, String?> {
        // A null driveFile means the root, addressed as id "0" and path "/".
        val parentFileId = driveFile?.fileId ?: "0"
        val parentFilePath = driveFile?.filePath ?: "/"
        val (result, lastFileId) = getFiles(parentFileId, parentFilePath, offset, size)
        // The onlyDir filter runs after the page is fetched, so a page can hold fewer than size
        // entries while more pages still remain.
        val driveFiles = result.map { createDriveFile(it.item, it.path, folderId) }.filter { !onlyDir || it.isDirectory }
        return SimpleDriveFileData(
            fileId =  parentFileId,
            filePath = parentFilePath,
            extendId1 = driveFile?.extendId1,
            files = driveFiles
        ) to if (lastFileId == null || lastFileId == 0L || lastFileId == -1L) null else lastFileId.toString()
    }

    override suspend fun uploadFile(
        filePath: String,
        parent: String,
        driveId: String?
    ): Result<String> {
        // Errors thrown in the steps below, including a NumberFormatException from a non-numeric
        // parent, end up as Result.failure, while cancellation is rethrown so the coroutine still
        // stops.
        return try {
            val path = filePath.toPath()
            val md5 = imD5.md5(filePath)
            val createFileResponse = httpClient.post {
                url("$API_URL/upload/v2/file/create")
                // A size of null from the file metadata is sent as 0, and the MD5 sent as etag is
                // reused as the slice checksum later.
                setBody(Json.encodeToString(X123CreateRequest(
                    parentFileID = parent.toLong(),
                    filename = path.name,
                    etag = md5,
                    size = FileSystem.SYSTEM.metadata(path).size ?: 0,
                )))
                contentType(ContentType.Application.Json)
                header("Authorization", "${auth2Token.token_type} ${auth2Token.access_token}")
                header("Platform", "open_platform")
            }
            val code = createFileResponse.status.value
            if (code !in 200 ..299) {
                throw ErrorResponseException(code)
            }
            val createFileData = createFileResponse.body<X123CreateResponse>()
            if (createFileData.code == 0 && createFileData.data != null) {
                // When reuse is true, the file id is returned at once and no file bytes are sent.
                if (createFileData.data.reuse) {
                    Result.success(createFileData.data.fileID.toString())
                } else {
                    doUploadSlice(createFileData.data, md5, path)
                }
            } else {
                throw ErrorServerException(createFileData.code, "${createFileData.code}: ${createFileData.message}")
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Logger.e("123 upload file failed", e, "x123service")
            Result.failure(e)
        }
    }

    /**
     * Runs only after a successful create call, and needs its preuploadID and servers list.
     */
    private suspend fun doUploadSlice(data: X123CreateResponseData, md5: String, sourcePath: Path): Result<String> {
        // The whole file is sent as a single slice.
        val body = HashMap<String, Any?>()
        body["preuploadID"] = data.preuploadID
        body["sliceNo"] = 1
        body["sliceMD5"] = md5
        // first() throws if servers is empty, and uploadFile turns that into a failure.
        val sliceUrl = data.servers.first() + "/upload/v2/file/slice"
        val sliceResponse = httpClient.post {
            url(sliceUrl)
            header("Authorization", "${auth2Token.token_type} ${auth2Token.access_token}")
            header("Platform", "open_platform")
            setBody(MultiPartFormDataContent(formData {
                // Null values are sent as empty strings, since form fields cannot be null.
                body.forEach { append(it.key, it.value ?: "") }
                // The whole file is read into memory here, and use closes the source even if
                // reading fails.
                append("slice", FileSystem.SYSTEM.source(sourcePath).buffer().use {  it.readByteArray() }, Headers.build {
                    append(HttpHeaders.ContentDisposition, "filename=\"${sourcePath.name}\"")
                })
            }))
        }
        val sliceCode = sliceResponse.status.value
        if (sliceCode in 200..299) {
            val sliceData = sliceResponse.body<X123UploadSliceResponse>()
            return if (sliceData.code == 0) {
                finishUploadSlice(data)
            } else {
                throw ErrorServerException(sliceData.code,  "${sliceData.code}: ${sliceData.message}")
            }
        } else {
            throw ErrorResponseException(sliceCode)
        }
    }

    /**
     * Completes the upload named by preuploadID and returns the fileID from the response.
     */
    private suspend fun finishUploadSlice(data: X123CreateResponseData): Result<String> {
        val body = HashMap<String, String>()
        body["preuploadID"] = data.preuploadID
        val finishResponse = httpClient.post {
            url("$API_URL/upload/v2/file/upload_complete")
            setBody(Json.encodeToString<HashMap<String, String>>(body))
            contentType(ContentType.Application.Json)
            header("Authorization", "${auth2Token.token_type} ${auth2Token.access_token}")
            header("Platform", "open_platform")
        }
        val finishCode = finishResponse.status.value
        if (finishCode in 200..299) {
            val finishData = finishResponse.body<X123UploadFinishResponse>()
            return if (finishData.code == 0) {
                Result.success(finishData.data?.fileID.toString())
            } else {
                throw ErrorServerException(finishData.code, "${finishData.code}: ${finishData.message}")
            }
        } else {
            throw ErrorResponseException(finishCode)
        }
    }

    data class ItemWrapper(
        val item: X123FileItem,
        val path: String,
    )

    /**
     * Fetches one page of the parent's children and returns the non-trashed items with their
     * paths, plus the server's lastFileId as the cursor.
     */
    suspend fun getFiles(
        parentFileId: String,
        parentPath: String,
        offset: String?,
        size: Int
    ): Pair<List<ItemWrapper>, Long?> {
        val list = ArrayList<ItemWrapper>()
        val body = HashMap<String, String?>()
        body["parentFileId"] = parentFileId
        body["limit"] = size.toString()
        
        /**
         * A null or empty offset omits lastFileId, which asks for the first page.
         */
        if (!offset.isNullOrEmpty()) {
            body["lastFileId"] = offset
        }
        
        val response = httpClient.get {
            url("$API_URL/api/v2/file/list")
            header("Authorization", "${auth2Token.token_type} ${auth2Token.access_token}")
            header("Platform", "open_platform")
            // Each map entry becomes a query parameter, so the API reads parentFileId, limit and
            // lastFileId from the URL.
            for (entry in body) {
                parameter(entry.key, entry.value)
            }
        }
        val code = response.status.value
        if (code in 200..299) {
            val data = response.body<X123FileListResponse>()

            return if (data.code == 0) {
                data.data?.fileList?.let {
                    if (it.isNotEmpty()) {
                        for (item in it) {
                            // Any nonzero trashed value skips the item, which is another reason a
                            // page may come back shorter than limit.
                            if (item.trashed != 0) {
                                continue
                            }
                            // The root is special-cased to avoid a double slash: parent "/" with
                            // "a.txt" gives "/a.txt", and "/docs" gives "/docs/a.txt".
                            val myPath: String = if (parentPath == "/") {
                                "/" + item.filename
                            } else {
                                parentPath + "/" + item.filename
                            }
                            list.add(ItemWrapper(item, myPath))
                        }
                    }
                }

                // lastFileId is passed through unchanged even when the list is empty, and the
                // caller decides which values end paging.
                list to data.data?.lastFileId
            } else {
                throw ErrorServerException(data.code, "${data.code}: ${data.message}")
            }
        } else {
            throw ErrorResponseException(code)
        }
    }

    companion object {
        const val API_URL = "https://open-api.123pan.com"

        /**
         * A type of 1 marks a directory, a null size becomes 0, and missing times become -1
         * through parseTime.
         */
        fun createDriveFile(item: X123FileItem, path: String, folderId: Long): SimpleDriveFile {
            return SimpleDriveFile(
                fileName = item.filename,
                createTime = parseTime(item.createAt),
                updateTime = parseTime(item.updateAt),
                fileLength = item.size ?: 0,
                filePath = path,
                fileId = item.fileId.toString(),
                isDirectory = item.type == 1,
                url = url(folderId,item.fileId)
            )
        }

        fun parseTime(time: String?): Long {
            if (time.isNullOrEmpty()) {
                return -1L
            }
            // The space is replaced with 'T' so that a "date time" string matches ISO form; it is
            // read in the device's default time zone, and a malformed string throws here without
            // being caught.
            return LocalDateTime.parse(time.replace(' ', 'T')).toInstant(TimeZone.currentSystemDefault()).toEpochMilliseconds()
        }

        fun url(folderId: Long, fileId: Long): String {
            // Builds the download-info request on the same host as API_URL, passing fileId and
            // folderId as query parameters.
            return "https://open-api.123pan.com/api/v1/file/download_info?file_id=$fileId&sourceId=$folderId"
        }
    }
}

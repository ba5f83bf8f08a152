/*
 * Wraps a remote drive's HTTP API behind DriveService, covering folder listing, search, folder
 * details, folder creation and file upload. Every API call sends the same Authorization header
 * built from auth2Token and the same User-Agent, fails on a non-2xx status, decodes the JSON body
 * with the shared json instance and turns a nonzero code or a false state into
 * ErrorServerException. Listing results flow from getFiles into ItemWrapper and then into
 * SimpleDriveFile or DriveFileInfo through the companion builders, with numeric offsets passed as
 * strings between pages. Upload runs in a fixed order: hash the file, call init (a second time if
 * the server asks for a sign check), fetch a temporary storage token, then send a signed PUT whose
 * callback reply supplies the new file id.
 */
package com.norvitix.lib.driver.x115

import com.norvitix.lib.driver.DriveService
import com.norvitix.lib.driver.ErrorResponseException
import com.norvitix.lib.driver.ErrorServerException
import com.norvitix.lib.driver.json
import com.norvitix.lib.driver.model.Auth2Token
import com.norvitix.lib.driver.model.DriveFileInfo
import com.norvitix.lib.driver.model.SimpleDriveFile
import com.norvitix.lib.driver.model.SimpleDriveFileData
import com.norvitix.lib.driver.util.Logger

import io.ktor.client.HttpClient
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.parameter
import io.ktor.client.request.put
import io.ktor.client.request.setBody
import io.ktor.client.request.forms.submitForm
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.Parameters
import io.ktor.http.contentType
import io.ktor.http.encodeURLPath
import io.ktor.http.toHttpDate
import io.ktor.util.date.GMTDate

import java.util.concurrent.CancellationException

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.decodeFromJsonElement

import kotlin.time.Clock

import okio.ByteString.Companion.encodeUtf8
import okio.ByteString.Companion.toByteString
import okio.FileSystem
import okio.HashingSource
import okio.Path
import okio.Path.Companion.toPath
import okio.blackholeSink
import okio.buffer

/**
 * folderId is passed only as the sourceId query value of download links. auth2Token authorizes API
 * calls but not the storage PUT, which carries its own signature. userAgent is sent with
 * every request.
 */
class X115Service(
    val folderId: Long,
    val auth2Token: Auth2Token,
    val httpClient: HttpClient,
    private val userAgent: String
) : DriveService {

    companion object {
        const val TAG = "X115Service"
        /**
         * Size of the leading slice hashed as preid: 128 × 1024 = 131072 bytes, or the whole file
         * if it is smaller.
         */
        private const val PRE_HASH_SIZE = 128L * 1024L
        /**
         * Init status at which uploadFile returns at once, without sending any file bytes.
         */
        private const val UPLOAD_STATUS_DONE = 2
        /**
         * Init statuses that make uploadFile answer the sign_check byte range and call init again.
         */
        private val SIGN_CHECK_STATUS = setOf(6, 7, 8)

        /**
         * Builds the download lookup link, putting fileId, pick_code and folderId as query values.
         * Callers pass an empty pick_code when none is known.
         */
        fun url(folderId: Long, fileId: String, pick_code: String) : String {
            return "https://proapi.115.com/open/ufile/downurl?file_id=$fileId&pick_code=$pick_code&sourceId=$folderId"
        }

        /**
         * Maps a listing item to SimpleDriveFile. A missing fs becomes length 0, and the entry
         * counts as a directory only when fc equals "0".
         */
        fun createDriveFile(item: X115FileItem, path: String?, folderId: Long): SimpleDriveFile {
            return SimpleDriveFile(
                fileName = item.fn,
                updateTime = item.uppt,
                createTime = item.uet,
                fileLength = item.fs ?: 0,
                filePath = path,
                fileId = item.fid,
                isDirectory = item.fc == "0",
                url = url(folderId, item.fid, item.pc ?: ""),
                parentFileId = item.pid,
                extendId1 = null
            )
        }

        /**
         * Same file as createDriveFile, but it keeps the raw item as extendInfo so later code can
         * read fields SimpleDriveFile drops.
         */
        fun createDriveFileV2(item: X115FileItem, path: String?, folderId: Long): DriveFileInfo {
            return DriveFileInfo(
                file = createDriveFile(
                    item = item,
                    path = path,
                    folderId = folderId
                ),
                extendInfo = item
            )
        }
    }

    /**
     * A null driveFile means the root, id "0" and path "/". offset must be null or a decimal
     * string, since toInt throws on anything else.
     */
    override suspend fun getFolderFiles(
        driveFile: SimpleDriveFile?,
        onlyDir: Boolean,
        size: Int,
        offset: String?
    ): Pair<SimpleDriveFileData, String?> {
        val parentFileId = driveFile?.fileId ?: "0"
        val parentPath = driveFile?.filePath ?: "/"

        val result = getFolderFiles(parentFileId, onlyDir, size, offset)
        // A full page, counted before onlyDir drops plain files, is taken to mean more may follow.
        // With size 50 and offset "100", 50 results give "150", a null offset gives "50", and 49
        // results give null.
        val nextIndex = if (result.size > size - 1) {
            offset?.toInt()?.plus(size)?.toString() ?: size.toString()
        } else null
        val files = result.filter { !onlyDir || it.file.isDirectory }
        return Pair(SimpleDriveFileData(parentFileId, parentPath, driveFile?.extendId1, files), nextIndex)
    }

    private suspend fun getFolderFiles(
        parentFileId: String,
        onlyDir: Boolean,
        size: Int,
        offset: String?
    ): List<DriveFileInfo> {
        // Each wrapper's path is kept as filePath, so callers get full paths without any more
        // requests.
        val files = getFiles(parentFileId, offset, size)
        return files.map { createDriveFileV2(item = it.item, path = it.path, folderId = folderId) }
    }

    /**
     * Same paging rule as getFolderFiles, but it returns raw wrappers. findFolder uses this to
     * walk every page of a folder.
     */
    suspend fun getFilesWithNext(parentFileId: String, offset: String?, size: Int): Pair<List<ItemWrapper>, String?> {
        val result = getFiles(
            parentFileId = parentFileId,
            offset = offset,
            size = size
        )
        val nextIndex = if (result.size > size - 1) {
            offset?.toInt()?.plus(size)?.toString() ?: size.toString()
        } else null
        return Pair(result, nextIndex)
    }

    suspend fun getFiles(parentFileId: String, offset: String?, size: Int): List<ItemWrapper> {
        val itemList = mutableListOf<ItemWrapper>()
        // One page of a folder's direct children. cid is the parent id, and the offset counts
        // items from the start of the folder.
        val response = httpClient.get("https://proapi.115.com/open/ufile/files") {
            header("Authorization", "${auth2Token.token_type} ${auth2Token.access_token}")
            header("User-Agent", userAgent)
            parameter("cid", parentFileId)
            parameter("limit", size)
            // A null or empty offset asks for the first page.
            parameter("offset", offset?.takeIf { it.isNotEmpty() } ?: "0")
            parameter("cur", "1")
            parameter("show_dir", "1")
        }
        if (response.status.value !in 200..299) {
            throw ErrorResponseException(response.status.value)
        }
        val bodyText = response.bodyAsText()

        val result = try {
            // On a decode failure the raw body is logged before the exception goes to the caller,
            // so malformed replies can be inspected.
            json.decodeFromString<X115FileListResponse>(bodyText)
        } catch (e: Exception) {
            Logger.d("get file error $bodyText", tag = TAG)
            throw e
        }

        if (result.code != 0) {
            throw ErrorServerException(result.code, "${result.code}: ${result.message}")
        }

        // Joins the names of the server's path entries into one string. Entries "X" and "Y" with
        // item "f" give "/X/Y/f".
        val pathName = result.path?.joinToString(separator = "/") { it.name } ?: ""

        // A null or empty data list yields an empty result, not an error.
        result.data?.let { files ->
            if (files.isNotEmpty()) {
                itemList.addAll(files.map { item ->
                    ItemWrapper(item = item, path = "/$pathName/${item.fn}")
                })
            }
        }
        return itemList
    }

    override suspend fun search(
        value: String,
        onlyDir: Boolean,
        size: Int,
        offset: String?
    ): Pair<List<DriveFileInfo>, String?> {
        // An unparsable or missing offset starts from 0.
        val currentOffset = offset?.toIntOrNull() ?: 0
        val response = httpClient.get("https://proapi.115.com/open/ufile/search") {
            header("Authorization", "${auth2Token.token_type} ${auth2Token.access_token}")
            header("User-Agent", userAgent)
            parameter("search_value", value)
            parameter("limit", size)
            parameter("offset", currentOffset)
            // cid 0 searches from the root down. fc is sent only when onlyDir is set, and no type
            // filter is sent otherwise.
            parameter("cid", 0)
            if (onlyDir) {
                parameter("fc", 1)
            }
        }
        if (response.status.value !in 200..299) {
            throw ErrorResponseException(response.status.value)
        }
        val bodyText = response.bodyAsText()

        val result = try {
            json.decodeFromString<X115SearchResponse>(bodyText)
        } catch (e: Exception) {
            Logger.d("search error $bodyText", tag = TAG)
            throw e
        }

        if (result.code != 0) {
            throw ErrorServerException(result.code, "${result.code}: ${result.message}")
        }

        // Search rows carry numbers as JSON primitives, so each is read through content and
        // toLongOrNull. Unparsable values become 0, except fs, which stays null. A missing
        // category becomes "1" in extendInfo, and dir is true only when the category is "0".
        val list = result.data.orEmpty().map { item ->
            DriveFileInfo(
                file = SimpleDriveFile(
                    fileName = item.fileName,
                    updateTime = item.userUtime?.content?.toLongOrNull() ?: 0L,
                    createTime = item.userUtime?.content?.toLongOrNull() ?: 0L,
                    fileLength = item.fileSize?.content?.toLongOrNull() ?: 0L,
                    filePath = null,
                    fileId = item.fileId,
                    isDirectory = item.fileCategory?.content == "0",
                    url = url(folderId, item.fileId, item.pickCode.orEmpty()),
                    parentFileId = item.parentId,
                    extendId1 = null
                ),
                extendInfo = X115FileItem(
                    fid = item.fileId,
                    pid = item.parentId,
                    fc = item.fileCategory?.content ?: "1",
                    fn = item.fileName,
                    uppt = item.userUtime?.content?.toLongOrNull() ?: 0L,
                    uet = item.userUtime?.content?.toLongOrNull() ?: 0L,
                    utime = item.userPtime?.content?.toLongOrNull() ?: 0L,
                    fs = item.fileSize?.content?.toLongOrNull(),
                    pc = item.pickCode
                )
            )
        }
        // The next offset advances by the number of rows actually returned, not by size.
        val nextOffset = currentOffset + (result.data?.size ?: 0)
        // Paging stops on an empty page, once the total count is reached, or when the next window
        // would pass 10000. Example: offset 20, 20 rows, count 45 and size 20 give next offset 40;
        // 40 < 45 and 60 ≤ 10000, so the result is "40".
        val hasNext = list.isNotEmpty() && nextOffset < result.count && nextOffset + size <= 10000
        return Pair(list, if (hasNext) nextOffset.toString() else null)
    }

    override suspend fun getFileDetail(fileId: String): Result<SimpleDriveFile> {
        return try {
            // The root id "0" is answered locally with a synthetic "/" directory and no request.
            if (fileId == "0") {
                return Result.success(
                    createDriveFile(
                        item = X115FileItem(
                            fid = "0",
                            pid = "0",
                            fc = "0",
                            fn = "/",
                            uppt = 0L,
                            uet = 0L,
                            utime = 0L
                        ),
                        path = "/",
                        folderId = folderId
                    )
                )
            }

            val response = httpClient.get("https://proapi.115.com/open/folder/get_info") {
                header("Authorization", "${auth2Token.token_type} ${auth2Token.access_token}")
                header("User-Agent", userAgent)
                parameter("file_id", fileId)
            }
            if (response.status.value !in 200..299) {
                throw ErrorResponseException(response.status.value)
            }
            val bodyText = response.bodyAsText()
            val result = json.decodeFromString<X115FileDetailResponse>(bodyText)
            if (!result.state || result.code != 0) {
                throw ErrorServerException(result.code, "${result.code}: ${result.message}")
            }

            val data = result.data ?: throw ErrorServerException(result.code, "file detail is null")
            // A reply about a different id is treated as an error, so the caller never gets
            // another file's details.
            if (data.fileId != fileId) {
                throw IllegalStateException("parent is not an available folder: $fileId")
            }

            // Ancestors without the root and the folder itself
            val parentPaths = data.paths
                .filter { it.fileId != "0" && it.fileId != data.fileId }
            // Ancestors A and B with folder name C give "/A/B/C", and a folder directly under the
            // root gives "/C". The parent id is the last ancestor that remains, or "0" if none
            // does.
            val folderPath = (parentPaths.map { it.fileName } + data.fileName)
                .joinToString("/", "/")

            Result.success(
                createDriveFile(
                    item = X115FileItem(
                        fid = data.fileId,
                        pid = parentPaths.lastOrNull()?.fileId ?: "0",
                        fc = data.fileCategory,
                        fn = data.fileName,
                        uppt = data.utime?.content?.toLongOrNull() ?: 0L,
                        uet = data.utime?.content?.toLongOrNull() ?: 0L,
                        utime = data.ptime?.content?.toLongOrNull() ?: 0L,
                        fs = data.sizeByte?.content?.toLongOrNull(),
                        pc = data.pickCode
                    ),
                    path = folderPath,
                    folderId = folderId
                )
            )
        } catch (e: CancellationException) {
            // Cancellation is rethrown so coroutine cancellation still propagates instead of being
            // wrapped in Result.failure.
            throw e
        } catch (e: Exception) {
            Logger.e("115 get parent file failed", e, tag = TAG)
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
            // The whole-file SHA-1, the size and a prefix SHA-1 are all sent to init, so they are
            // computed before any request. A size the filesystem cannot report counts as 0.
            val fileSize = FileSystem.SYSTEM.metadata(localPath).size ?: 0L
            val fileSha1 = sha1(localPath)
            // A 50,000-byte file hashes all 50,000 bytes here, and a 1 MiB file hashes only the
            // first 131072.
            val preHashEnd = minOf(PRE_HASH_SIZE, fileSize)
            val preSha1 = sha1(localPath, 0, preHashEnd)
            // A blank parent means the root, "0".
            val parentId = parent.ifBlank { "0" }

            var initData = initUpload(
                fileName = localPath.name,
                fileSize = fileSize,
                parent = parentId,
                fileSha1 = fileSha1,
                preSha1 = preSha1
            )

            // If init already reports done, no bytes are sent and the id comes from the init
            // reply.
            if (initData.status == UPLOAD_STATUS_DONE) {
                return Result.success(resolveUploadFileId(initData))
            }

            // The server asks for the SHA-1 of a byte range before it accepts the upload
            if (initData.status in SIGN_CHECK_STATUS) {
                val signCheck = initData.signCheck
                    ?: throw ErrorServerException(0, "sign_check is null")
                // A sign_check of "100-199" gives the inclusive range 100..199, so 100 bytes
                // starting at offset 100 are hashed.
                val range = parseSignCheck(signCheck)
                val rangeLength = range.second - range.first + 1
                val signValue = sha1(localPath, range.first, rangeLength)

                // The second init repeats every original field and adds the server's sign_key and
                // the range hash. Its reply replaces initData and is used by the token and PUT
                // steps below.
                initData = initUpload(
                    fileName = localPath.name,
                    fileSize = fileSize,
                    parent = parentId,
                    fileSha1 = fileSha1,
                    preSha1 = preSha1,
                    signKey = initData.signKey,
                    signVal = signValue
                )

                if (initData.status == UPLOAD_STATUS_DONE) {
                    return Result.success(resolveUploadFileId(initData))
                }
            }

            // The token is fetched only after init has settled, and putObject needs both replies:
            // the token for credentials, and init for the bucket, object and callback.
            val tokenData = getUploadToken()
            val fileId = putObject(localPath, fileSize, tokenData, initData)
            Result.success(fileId)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Logger.e("115 upload file failed", e, tag = TAG)
            Result.failure(e)
        }
    }

    private suspend fun initUpload(
        fileName: String,
        fileSize: Long,
        parent: String,
        fileSha1: String,
        preSha1: String,
        signKey: String? = null,
        signVal: String? = null
    ): X115UploadInitData {
        // Init is sent as a form POST. sign_key and sign_val are added only when non-empty, so the
        // first call omits them.
        val response = httpClient.submitForm(
            url = "https://proapi.115.com/open/upload/init",
            formParameters = Parameters.build {
                append("file_name", fileName)
                append("file_size", fileSize.toString())
                append("target", "U_1_$parent")
                append("fileid", fileSha1)
                append("preid", preSha1)
                if (!signKey.isNullOrEmpty()) {
                    append("sign_key", signKey)
                }
                if (!signVal.isNullOrEmpty()) {
                    append("sign_val", signVal)
                }
            }
        ) {
            header("Authorization", "${auth2Token.token_type} ${auth2Token.access_token}")
            header("User-Agent", userAgent)
        }
        // The body is read before the status check so that HTTP errors carry the server's text.
        val bodyText = response.bodyAsText()
        if (response.status.value !in 200..299) {
            throw ErrorResponseException(response.status.value, "http error ${response.status.value} $bodyText")
        }

        val result = json.decodeFromString<X115UploadInitResponse>(bodyText)
        val data = result.data
        if (!result.state || data == null) {
            throw ErrorServerException(result.code, "${result.code}: ${result.message}")
        }
        return data
    }

    private suspend fun getUploadToken(): X115UploadTokenData {
        val response = httpClient.get("https://proapi.115.com/open/upload/get_token") {
            header("Authorization", "${auth2Token.token_type} ${auth2Token.access_token}")
            header("User-Agent", userAgent)
        }
        val bodyText = response.bodyAsText()
        if (response.status.value !in 200..299) {
            throw ErrorResponseException(response.status.value, "http error ${response.status.value} $bodyText")
        }

        val result = json.decodeFromString<X115UploadTokenResponse>(bodyText)
        val data = result.data
        if (!result.state || data == null) {
            throw ErrorServerException(result.code, "${result.code}: ${result.message}")
        }
        return data
    }

    private suspend fun putObject(
        path: Path,
        fileSize: Long,
        tokenData: X115UploadTokenData,
        initData: X115UploadInitData
    ): String {
        // Bucket, object name and callback data all come from the init reply. Any of them missing
        // aborts the upload before sending bytes.
        val bucket = initData.bucket ?: throw ErrorServerException(0, "bucket is null")
        val objectName = initData.objectName ?: throw ErrorServerException(0, "object is null")
        val callbackInfo = getCallbackInfo(initData)
        val callback = callbackInfo.callback ?: throw ErrorServerException(0, "callback is null")
        val callbackVar = callbackInfo.callbackVar ?: throw ErrorServerException(0, "callback_var is null")
        // The callback JSON and its variables go out base64-encoded. The same encoded strings must
        // appear in both the headers and the signature.
        val callbackBase64 = callback.encodeUtf8().base64()
        val callbackVarBase64 = callbackVar.encodeUtf8().base64()
        // One date value is used both in the signature and in the x-oss-date header. Computing it
        // twice could make them differ and fail the signature.
        val ossDate = GMTDate().toHttpDate()
        val signature = ossSignature(
            accessKeySecret = tokenData.accessKeySecret,
            bucket = bucket,
            objectName = objectName,
            ossDate = ossDate,
            securityToken = tokenData.securityToken,
            callbackBase64 = callbackBase64,
            callbackVarBase64 = callbackVarBase64
        )

        // Authorization here uses the temporary key id and the HMAC signature instead of the API
        // token.
        val response = httpClient.put(ossObjectUrl(tokenData.endpoint, bucket, objectName)) {
            header("Authorization", "OSS ${tokenData.accessKeyId}:$signature")
            header("User-Agent", userAgent)
            header("x-oss-security-token", tokenData.securityToken)
            header("x-oss-date", ossDate)
            header("x-oss-callback", callbackBase64)
            header("x-oss-callback-var", callbackVarBase64)
            // The content type must match the one written into the signed string in ossSignature.
            contentType(ContentType.Application.OctetStream)
            setBody(X115OssUploadContent(path = path, size = fileSize))
        }
        val bodyText = response.bodyAsText()
        if (response.status.value !in 200..299) {
            throw ErrorResponseException(response.status.value, "http error ${response.status.value} $bodyText")
        }

        // The PUT reply is the callback's JSON. If it cannot be decoded, the id falls back to the
        // init reply's fileId and then to its pickCode.
        val callbackResult = try {
            json.decodeFromString<X115UploadCallbackResponse>(bodyText)
        } catch (_: Exception) {
            null
        }
        val fileId = callbackResult?.data?.fileId
            ?: initData.fileId
            ?: initData.pickCode
        if (fileId.isNullOrEmpty()) {
            throw ErrorServerException(callbackResult?.code ?: 0, "fileID is null")
        }
        return fileId
    }

    /**
     * The init reply's callback may be a single object or an array. For an array only the first
     * element is used, and an empty array is an error.
     */
    private fun getCallbackInfo(initData: X115UploadInitData): X115UploadCallbackInfo {
        val callback = initData.callback ?: throw ErrorServerException(0, "callback is null")
        return when (callback) {
            is JsonObject -> json.decodeFromJsonElement<X115UploadCallbackInfo>(callback)
            is JsonArray -> {
                val first = callback.firstOrNull()
                    ?: throw ErrorServerException(0, "callback is empty")
                json.decodeFromJsonElement<X115UploadCallbackInfo>(first)
            }
            else -> throw ErrorServerException(0, "callback format error")
        }
    }

    /**
     * Expects exactly "start-end" with 0 ≤ start ≤ end. A non-numeric part throws
     * NumberFormatException from toLong.
     */
    private fun parseSignCheck(signCheck: String): Pair<Long, Long> {
        val range = signCheck.split("-")
        if (range.size != 2) {
            throw ErrorServerException(0, "sign_check format error: $signCheck")
        }
        val start = range[0].toLong()
        val end = range[1].toLong()
        if (start < 0 || end < start) {
            throw ErrorServerException(0, "sign_check range error: $signCheck")
        }
        return Pair(start, end)
    }

    /**
     * Prefers fileId and falls back to pickCode when the init reply has no id.
     */
    private fun resolveUploadFileId(initData: X115UploadInitData): String {
        return initData.fileId
            ?: initData.pickCode
            ?: throw ErrorServerException(0, "fileID is null")
    }

    private fun ossObjectUrl(endpoint: String, bucket: String, objectName: String): String {
        val scheme = if (endpoint.startsWith("http://")) "http" else "https"
        val host = endpoint.removePrefix("https://").removePrefix("http://").trimEnd('/')
        return "$scheme://$bucket.$host/${objectName.encodeURLPath(encodeSlash = false)}"
    }

    private fun ossSignature(
        accessKeySecret: String,
        bucket: String,
        objectName: String,
        ossDate: String,
        securityToken: String,
        callbackBase64: String,
        callbackVarBase64: String
    ): String {
        // The x-oss headers are listed in alphabetical order, each ending in a newline, which is
        // the order the signed string requires.
        val headers = buildString {
            append("x-oss-callback:$callbackBase64\n")
            append("x-oss-callback-var:$callbackVarBase64\n")
            append("x-oss-date:$ossDate\n")
            append("x-oss-security-token:$securityToken\n")
        }
        // The signed string is the verb, an empty content-MD5 line, the content type, the date,
        // the headers and then /bucket/object. It is signed with HMAC-SHA1 under the secret key
        // and base64-encoded.
        val content = "PUT\n\napplication/octet-stream\n$ossDate\n$headers/$bucket/$objectName"
        return content.encodeUtf8().hmacSha1(accessKeySecret.encodeUtf8()).base64()
    }

    /**
     * Streams the whole file through a SHA-1 hashing source into a discarding sink, so the file is
     * never held in memory. The hash is read after the stream is closed and returned as uppercase
     * hex.
     */
    private fun sha1(path: Path): String {
        val hashingSource = HashingSource.sha1(FileSystem.SYSTEM.source(path))
        hashingSource.buffer().use { source -> source.readAll(blackholeSink()) }
        return hashingSource.hash.hex().uppercase()
    }

    /**
     * Hashes exactly length bytes from offset. readByteArray throws EOFException if the file ends
     * early, and a length of 0 hashes an empty array.
     */
    private fun sha1(path: Path, offset: Long, length: Long): String {
        val range = FileSystem.SYSTEM.source(path).buffer()
        try {
            if (offset > 0) {
                range.skip(offset)
            }
            val bytes = if (length > 0) range.readByteArray(length) else ByteArray(0)
            return bytes.toByteString().sha1().hex().uppercase()
        } finally {
            range.close()
        }
    }

    override suspend fun createFolder(
        parent: String,
        driveId: String?,
        name: String
    ): Result<SimpleDriveFile> {
        return try {
            // A blank name returns a failure before any request.
            if (name.isBlank()) {
                return Result.failure(IllegalArgumentException("folder name is empty"))
            }
            val parentId = parent.ifBlank { "0" }

            // An existing folder with the same name is returned instead of creating a duplicate.
            findFolder(parentId, name)?.let {
                return Result.success(createDriveFile(it.item, it.path, folderId))
            }

            val response = httpClient.submitForm(
                url = "https://proapi.115.com/open/folder/add",
                formParameters = Parameters.build {
                    append("pid", parentId)
                    append("file_name", name)
                }
            ) {
                header("Authorization", "${auth2Token.token_type} ${auth2Token.access_token}")
                header("User-Agent", userAgent)
            }
            val bodyText = response.bodyAsText()
            if (response.status.value !in 200..299) {
                // After an HTTP or server error the folder is looked up again. If it exists
                // anyway, for example because another caller created it, that folder is returned
                // instead of the error.
                findFolder(parentId, name)?.let {
                    return Result.success(createDriveFile(it.item, it.path, folderId))
                }
                throw ErrorResponseException(response.status.value, "http error ${response.status.value} $bodyText")
            }

            val result = json.decodeFromString<X115CreateFolderResponse>(bodyText)
            val data = result.data
            if (!result.state || data == null) {
                findFolder(parentId, name)?.let {
                    return Result.success(createDriveFile(it.item, it.path, folderId))
                }
                throw ErrorServerException(result.code, "${result.code}: ${result.message}")
            }

            // The original parent string is stored as parentFileId, even when the request used "0"
            // in place of a blank parent.
            Result.success(createFolderData(data, parent))
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Logger.e("115 create folder failed", e, tag = TAG)
            Result.failure(e)
        }
    }

    /**
     * Pages through the parent 100 entries at a time until a page has no next offset. It returns
     * the first directory whose name matches exactly, or null.
     */
    private suspend fun findFolder(parentId: String, name: String): ItemWrapper? {
        var offset: String? = null
        do {
            val result = getFilesWithNext(parentFileId = parentId, offset = offset, size = 100)
            val folder = result.first.firstOrNull { it.item.fc == "0" && it.item.fn == name }
            if (folder != null) {
                return folder
            }
            offset = result.second
        } while (!offset.isNullOrEmpty())
        return null
    }

    /**
     * The add-folder reply has no timestamps, so both times are the local clock in milliseconds.
     * The length is 0 and the download link has an empty pick code.
     */
    private fun createFolderData(data: X115CreateFolderData, parent: String): SimpleDriveFile {
        val now = Clock.System.now().toEpochMilliseconds()
        return SimpleDriveFile(
            fileName = data.fileName,
            updateTime = now,
            createTime = now,
            fileLength = 0,
            filePath = data.fileName,
            fileId = data.fileId,
            isDirectory = true,
            url = url(folderId, data.fileId, ""),
            parentFileId = parent,
            extendId1 = null
        )
    }

    /**
     * Pairs a raw listing item with the full path built for it in getFiles.
     */
    data class ItemWrapper(
        val item: X115FileItem,
        val path: String
    )
}

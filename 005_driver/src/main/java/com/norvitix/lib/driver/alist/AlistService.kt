/*
 * Connects the drive abstraction to a remote file server's JSON HTTP API: it lists, searches,
 * inspects, uploads and creates folders, and turns server entries into SimpleDriveFile values.
 * Each request gets a login token from createToken, sends a JSON or multipart body through the
 * shared Ktor client, and checks two layers of status: first the HTTP status must be 2xx, then the
 * body's own code must be 200. A body code of 401 removes the cached token for that username and
 * base URL, so the next call logs in again. Paging uses 1-based page numbers passed around as
 * strings. Entries become SimpleDriveFile objects through the companion helpers, which build a
 * link carrying folderId, the encoded path and the modified time.
 */
package com.norvitix.lib.driver.alist

import com.norvitix.lib.driver.DriveService
import com.norvitix.lib.driver.ErrorResponseException
import com.norvitix.lib.driver.model.DriveFileInfo
import com.norvitix.lib.driver.model.SimpleDriveFile
import com.norvitix.lib.driver.model.SimpleDriveFileData
import com.norvitix.lib.driver.model.WebDAVToken
import com.norvitix.lib.driver.util.PathUtil
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.forms.MultiPartFormDataContent
import io.ktor.client.request.forms.formData
import io.ktor.client.request.header
import io.ktor.client.request.prepareRequest
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.Headers
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import io.ktor.http.encodeURLQueryComponent
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import okio.FileSystem
import okio.Path.Companion.toPath
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlin.time.Instant

/**
 * folderId is written into every file link as sourceId. auth2Token supplies the server base URL
 * and the optional username and password used to log in.
 */
class AlistService(
    val folderId: Long,
    val auth2Token: WebDAVToken,
    val httpClient: HttpClient,
) : DriveService {

    /**
     * Unknown response fields are ignored, so extra server fields do not break decoding. Null
     * properties are left out when encoding.
     */
    val json = Json { ignoreUnknownKeys = true; explicitNulls = false }

    companion object {
        //map<{username}-{url}, token>
        val tokens = ConcurrentHashMap<String, String>()
        /**
         * Held only while createToken performs a login request. The tokens map above is shared by
         * every instance and keyed by the "username-url" string.
         */
        private val tokenLock = Mutex()

        /**
         * Turns one server entry into a SimpleDriveFile. The path from PathUtil.path is used as
         * both the file id and the file path, and that path also goes into the link.
         */
        fun createDriveFile(
            item: AlistFile,
            parentPath: String,
            auth2Token: WebDAVToken,
            folderId: Long
        ): SimpleDriveFile {
            // Timestamps are parsed as ISO-8601 instants and converted to epoch milliseconds. A
            // null or empty value becomes 0, and a malformed value makes Instant.parse throw.
            val createTime = if (item.created.isNullOrEmpty()) 0L else
                Instant.parse(item.created).toEpochMilliseconds()
            val modifyTime = if (item.modified.isNullOrEmpty()) 0L else
                Instant.parse(item.modified).toEpochMilliseconds()
            val name = item.name
            val size = item.size
            val path = PathUtil.path(parentPath, name)
            val uri = url(folderId, auth2Token, path, item.modified)
            return SimpleDriveFile(
                name, createTime, modifyTime, size,
                path, path, item.is_dir, uri, parentPath, null
            )
        }

        /**
         * Keeps the raw server entry next to the converted file so callers can still read fields
         * the conversion drops.
         */
        fun createDriveFileV2(
            item: AlistFile,
            parentPath: String,
            auth2Token: WebDAVToken,
            folderId: Long
        ): DriveFileInfo {
            val file = createDriveFile(item, parentPath, auth2Token, folderId)
            return DriveFileInfo(file, item)
        }

        /**
         * Builds the base URL followed by "?sourceId=…&path=…&modified=…". Only the path is
         * query-encoded, with encodeFull. A null modified is written as an empty value.
         */
        fun url(folderId: Long, webDAVToken: WebDAVToken, path: String, modified: String?): String {
            return "${
                if (webDAVToken.url.endsWith("/")) {
                    webDAVToken.url
                } else {
                    webDAVToken.url
                }
            }?" + "sourceId=${folderId}&path=${
                path
                    .encodeURLQueryComponent(encodeFull = true)
            }&modified=${modified.orEmpty()}"
        }
    }

    /**
     * A null driveFile means the root "/". offset is a page number kept as a string.
     */
    override suspend fun getFolderFiles(
        driveFile: SimpleDriveFile?,
        onlyDir: Boolean,
        size: Int,
        offset: String?
    ): Pair<SimpleDriveFileData, String?> {
        val path = driveFile?.filePath ?: "/"
        val files = getFiles(path, false, offset, size)
        val data = files.filter { it.is_dir || !onlyDir }.map { createDriveFileV2(it, path, auth2Token, folderId) }
        // A full page, counted before onlyDir drops plain files, is taken to mean more pages exist.
        // For example, with size 50 and 50 entries returned, a null offset gives "2" and offset "2"
        // gives "3". A shorter page gives null. A non-numeric offset throws in toInt.
        val nextPage = if (files.size > size - 1) {
            if (offset.isNullOrEmpty()) "2" else (offset.toInt() + 1).toString()
        } else null
        // The root has no SimpleDriveFile, so its id falls back to an empty string.
        return SimpleDriveFileData(driveFile?.fileId ?: "", path, driveFile?.extendId1, data) to nextPage
    }

    override suspend fun search(
        value: String,
        onlyDir: Boolean,
        size: Int,
        offset: String?
    ): Pair<List<DriveFileInfo>, String?> {
        // A missing or non-numeric offset starts at page 1.
        val page = offset?.toIntOrNull() ?: 1
        val bodyJson = buildJsonObject {
            put("parent", "/")
            put("keywords", value)
            // Scope 1 limits the search to directories, and 0 searches everything.
            put("scope", if (onlyDir) 1 else 0)
            put("page", page)
            put("per_page", size)
            put("password", "")
        }
        val token = createToken()
        val url = gUrl("/api/fs/search")
        val statement = httpClient.prepareRequest {
            url(url)
            if (token != null) {
                header(HttpHeaders.Authorization, token)
            }
            setBody(json.encodeToString(bodyJson))
            contentType(ContentType.Application.Json)
            method = HttpMethod.Post
        }
        val response = statement.execute()
        // A 2xx response is decoded as a search result. Any body code other than 200 ends in
        // ErrorResponseException, with the server message when one is given.
        if (response.status.value >= 200 && response.status.value < 300) {
            val responseText = response.bodyAsText()
            val model = json.decodeFromString<AlistSearchResponse>(responseText)
            if (model.code == 200) {
                val content = model.data?.content ?: emptyList()
                // Only name, size and the directory flag are copied into the AlistFile built from
                // each hit. The hit's own parent is used in place of a shared parent path.
                val data = content.map {
                    val alistFile = AlistFile(
                        it.name,
                        it.size,
                        it.is_dir
                    )
                    // A hit with an empty parent is treated as lying in the root.
                    createDriveFileV2(alistFile, it.parent.ifEmpty { "/" }, auth2Token, folderId)
                }
                val total = model.data?.total ?: 0
                // The next page comes from the server total. For example, with page 2, size 20 and
                // total 45, 40 < 45 gives "3". On page 3, 60 >= 45, so the result is null. An
                // empty page also stops paging.
                val nextPage = if (data.isNotEmpty() && (page.toLong() * size < total)) {
                    (page + 1).toString()
                } else null
                return data to nextPage
            } else if (model.code == 401) {
                // The cached token is removed and then the error below is still thrown, so the
                // caller sees the failure and the next call logs in again.
                tokens.remove("${auth2Token.username}-${auth2Token.url}")
            }
            throw  ErrorResponseException(
                model.code,
                model.message ?: "http error ${model.code}"
            )
        } else {
            throw ErrorResponseException(response.status.value)
        }
    }


    /**
     * Wraps every non-cancellation error in Result.failure. CancellationException is rethrown so
     * coroutine cancellation keeps propagating. The id must be an absolute path, and trailing
     * slashes are trimmed, so "/a/b/" becomes path "/a/b" with parent "/a". "/" trims to empty,
     * falls back to "/", and gets a null parent.
     */
    override suspend fun getFileDetail(fileId: String): Result<SimpleDriveFile> {
        return try {
            require(fileId.startsWith("/")) { "fileId must be an absolute path" }
            val path = fileId.trimEnd('/').ifEmpty { "/" }
            val parentPath = path.substringBeforeLast('/').ifEmpty { "/" }
            val alistFile = getFileInfo(path)
            val driveFile = createDriveFile(alistFile, parentPath, auth2Token, folderId)
            Result.success(
                SimpleDriveFile(
                    driveFile.fileName,
                    driveFile.createTime,
                    driveFile.updateTime,
                    driveFile.fileLength,
                    path,
                    path,
                    driveFile.isDirectory,
                    url(folderId, auth2Token, path, alistFile.modified),
                    if (path == "/") null else parentPath,
                    null
                )
            )
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * Reads the whole local file into memory and sends it as one multipart PUT. The server target
     * path goes in the File-Path header. With file x.jpg, an empty parent gives "/x.jpg" and
     * parent "/docs" gives "/docs/x.jpg". On success the result holds the body code as text.
     */
    override suspend fun uploadFile(
        filePath: String,
        parent: String,
        driveId: String?
    ): Result<String> {
        val token = createToken()
        val url = gUrl("/api/fs/form")
        val file = filePath.toPath()
        val path = if (parent.isEmpty()) "/${file.name}" else "$parent/${file.name}"
        val fileBytes = FileSystem.SYSTEM.read(file) { readByteArray() }
        val statement = httpClient.prepareRequest {
            url(url)
            if (token != null) {
                header(HttpHeaders.Authorization, token)
            }
            header("File-Path", path)
            setBody(
                MultiPartFormDataContent(
                    formData {
                        append(
                            "file",
                            fileBytes,
                            Headers.build {
                                append(HttpHeaders.ContentDisposition, """filename="${file.name}"""")
                            }
                        )
                    }
                )
            )
            method = HttpMethod.Put
        }

        val response: HttpResponse = statement.execute()
        if (response.status.value in 200..299) {
            val result = json.decodeFromString<AlistFileResponse>(response.bodyAsText())
            return if (result.code == 200) Result.success(result.code.toString()) else Result.failure(
                ErrorResponseException(result.code)
            )
        } else {
            return Result.failure(ErrorResponseException(response.status.value))
        }
    }

    /**
     * Checks for an existing directory with the same name first and returns it if found, so
     * calling twice does not create two folders. Any exception is returned as Result.failure.
     */
    override suspend fun createFolder(
        parent: String,
        driveId: String?,
        name: String
    ): Result<SimpleDriveFile> {
        return try {
            if (name.isBlank()) {
                return Result.failure(IllegalArgumentException("folder name is empty"))
            }
            val parentPath = parent.ifBlank { "/" }
            val path = PathUtil.path(parentPath, name)
            findFolder(parentPath, name)?.let {
                return Result.success(createDriveFile(it, parentPath, auth2Token, folderId))
            }
            val token = createToken()
            val url = gUrl("/api/fs/mkdir")
            val bodyJson = buildJsonObject {
                put("path", path)
            }
            val statement = httpClient.prepareRequest {
                url(url)
                if (token != null) {
                    header(HttpHeaders.Authorization, token)
                }
                setBody(json.encodeToString(bodyJson))
                contentType(ContentType.Application.Json)
                method = HttpMethod.Post
            }

            val response = statement.execute()
            val text = response.bodyAsText()
            if (response.status.value in 200..299) {
                val result = json.decodeFromString<AlistFileResponse>(text)
                if (result.code == 200) {
                    return Result.success(
                        createFolderData(
                            path = path,
                            name = name,
                            parent = parent
                        )
                    )
                }
                // The token is dropped here, but control still falls through to the existence
                // check and the failure result below.
                if (result.code == 401) {
                    tokens.remove("${auth2Token.username}-${auth2Token.url}")
                }
            }

            // The folder may exist even though the request reported an error
            findFolder(parentPath, name)?.let {
                return Result.success(createDriveFile(it, parentPath, auth2Token, folderId))
            }

            // The error code is the body code for a 2xx response and the HTTP status otherwise.
            // The raw response text is appended to the message.
            val errorCode = if (response.status.value in 200..299) {
                json.decodeFromString<AlistFileResponse>(text).code
            } else {
                response.status.value
            }
            Result.failure(ErrorResponseException(errorCode, "http error $errorCode $text"))
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * Scans a parent's directories in pages of 100 until getFilesWithNext reports no next page,
     * and returns the first directory with an exactly matching name. Returns null when none
     * matches.
     */
    private suspend fun findFolder(parent: String, name: String): AlistFile? {
        var offset: String? = null
        do {
            val page = getFilesWithNext(parent, true, offset, 100)
            page.first.firstOrNull { it.is_dir && it.name == name }?.let { return it }
            offset = page.second
        } while (!offset.isNullOrEmpty())
        return null
    }

    /**
     * Builds a placeholder for a newly created folder: timestamps and size are 0, and the link
     * carries no modified time.
     */
    private fun createFolderData(path: String, name: String, parent: String): SimpleDriveFile {
        val uri = url(folderId, auth2Token, path, null)
        return SimpleDriveFile(
            name,
            0,
            0,
            0,
            path,
            path,
            true,
            uri,
            parent,
            null
        )
    }

    private fun gUrl(path: String): String {
        return if (auth2Token.url.endsWith("/")) {
            auth2Token.url + path.replaceFirst("/", "")
        } else {
            auth2Token.url + path
        }
    }

    /**
     * Returns null when username or password is empty, and callers then send requests without an
     * Authorization header. Otherwise a cached token is returned as it is. If there is none, a
     * login is performed under tokenLock and a token found in the reply is cached under the same
     * key that the 401 handlers remove.
     */
    suspend fun createToken(): String? {
        if (auth2Token.username.isEmpty() || auth2Token.pwd.isEmpty()) {
            return null
        }
        val key = "${auth2Token.username}-${auth2Token.url}"
        val token = tokens[key]
        if (token != null) {
            return token
        } else {
            var loaded: String? = null
            tokenLock.withLock {
                val map = HashMap<String, String>()
                map["username"] = auth2Token.username
                map["password"] = auth2Token.pwd
                val url = gUrl("/api/auth/login")
                val statement = httpClient.prepareRequest {
                    url(url)
                    setBody(json.encodeToString(map))
                    contentType(ContentType.Application.Json)
                    method = HttpMethod.Post
                }
                val response = statement.execute()
                if (response.status.value in 200..299) {
                    // The login reply is read as a generic JSON tree, and the token is taken from
                    // data.token. A body code other than "200" is treated as bad credentials, and
                    // a missing token leaves the result null.
                    val reply = json.parseToJsonElement(response.bodyAsText())
                    val code = reply.jsonObject["code"]?.jsonPrimitive?.content
                    if (code == "200") {
                        loaded = reply.jsonObject["data"]?.jsonObject
                            ?.get("token")?.jsonPrimitive?.content
                        if (loaded != null) {
                            tokens[key] = loaded
                        }
                    } else {
                        throw IllegalStateException("username or pwd error")
                    }
                } else {
                    throw  ErrorResponseException(response.status.value)
                }
            }

            return loaded
        }
    }

    /**
     * Same page guess as getFolderFiles, but it returns raw server entries.
     */
    suspend fun getFilesWithNext(
        path: String, onlyDir: Boolean,
        offset: String?, size: Int
    ): Pair<List<AlistFile>, String?> {
        val files = getFiles(path, false, offset, size)
        val nextPage = if (files.size > size - 1) {
            if (offset.isNullOrEmpty()) "2" else (offset.toInt() + 1).toString()
        } else null
        return files.filter { it.is_dir || !onlyDir } to nextPage
    }

    /**
     * Sends one list request for a path and page. An empty path means the root, and a missing
     * offset means page 1.
     */
    suspend fun getFiles(
        path: String, onlyDir: Boolean,
        offset: String?, size: Int
    ): List<AlistFile> {
        var path = path
        if (path.isEmpty()) path = "/"
        val bodyJson = buildJsonObject {
            put("path", path)
            if (offset.isNullOrEmpty()) {
                put("page", 1)
            } else {
                put("page", offset.toInt())
            }
            put("per_page", size)
        }

        val token = createToken()
        val url = gUrl("/api/fs/list")
        val statement = httpClient.prepareRequest {
            url(url)
            if (token != null) {
                header(HttpHeaders.Authorization, token)
            }
            setBody(
                json.encodeToString(bodyJson)
            )
            contentType(ContentType.Application.Json)
            method = HttpMethod.Post
        }

        val dataList: MutableList<AlistFile> = ArrayList()
        val response = statement.execute()
        if (response.status.value in 200..299) {
            val model = response.body<AlistFileResponse>()
            if (model.code == 200) {
                // Directories are always kept, and plain files only when onlyDir is false. This
                // filtering happens after the server has applied per_page, so one page can hold
                // fewer than size entries.
                for (alistFile in model.data?.content ?: emptyList()) {
                    if (alistFile.is_dir) {
                        dataList.add(alistFile)
                    } else if (!onlyDir) {
                        dataList.add(alistFile)
                    }
                }
                return dataList
            } else if (model.code == 401) {
                tokens.remove("${auth2Token.username}-${auth2Token.url}")
                throw ErrorResponseException(model.code)
            } else {
                throw ErrorResponseException(model.code)
            }
        } else {
            throw ErrorResponseException(response.status.value)
        }
    }

    /**
     * Fetches metadata for a single path. It succeeds only when the body code is 200 and data is
     * present, and otherwise throws with the server code.
     */
    suspend fun getFileInfo(path: String): AlistFile {
        val bodyJson = buildJsonObject {
            put("path", path)
        }
        val url = gUrl("/api/fs/get")
        val token =
            if (auth2Token.username.isNotEmpty() && auth2Token.pwd.isNotEmpty()) createToken() else null
        val statement = httpClient.prepareRequest {
            url(url)
            if (token != null) {
                header(HttpHeaders.Authorization, token)
            }
            setBody(json.encodeToString(bodyJson))
            contentType(ContentType.Application.Json)
            method = HttpMethod.Post
        }
        val response = statement.execute()
        if (response.status.value in 200..299) {
            val model = response.body<AlistFileInfoResponse>()
            val data = model.data
            if (model.code == 200 && data != null) {
                return data
            } else if (model.code == 401) {
                tokens.remove("${auth2Token.username}-${auth2Token.url}")
                throw ErrorResponseException(model.code)
            } else {
                throw ErrorResponseException(model.code, model.message ?: "http error ${model.code}")
            }
        } else {
            throw ErrorResponseException(response.status.value)
        }
    }
    /**
     * Requests the current user's details with a GET. The token is attached only when credentials
     * are configured, and errors are handled the same way as in getFileInfo.
     */
    suspend fun getUserInfo(): AlistUserInfo {
        val url = gUrl("/api/me")
        val token =
            if (auth2Token.username.isNotEmpty() && auth2Token.pwd.isNotEmpty()) createToken() else null
        val statement = httpClient.prepareRequest {
            url(url)
            if (token != null) {
                header(HttpHeaders.Authorization, token)
            }
            method = HttpMethod.Get
        }
        val response = statement.execute()
        if (response.status.value in 200..299) {
            val model = response.body<AlistUserInfoResponse>()
            val data = model.data
            if (model.code == 200 && data != null) {
                return data
            } else if (model.code == 401) {
                tokens.remove("${auth2Token.username}-${auth2Token.url}")
                throw ErrorResponseException(model.code)
            } else {
                throw ErrorResponseException(model.code, model.message ?: "http error ${model.code}")
            }
        } else {
            throw ErrorResponseException(response.status.value)
        }
    }
}

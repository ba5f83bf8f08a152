/*
 * Talks to a WebDAV server through Ktor with basic auth: it lists folders with PROPFIND, uploads
 * files with PUT and creates folders with MKCOL, and maps the listed entries to SimpleDriveFile
 * values. The constructor cuts the token URL down to scheme, host and optional port in webdavHost,
 * which is put in front of server paths to build request URLs, while the full token URL stands for
 * the root folder. Listing goes getFolderFiles → getWebDAVFiles → listFile, which parses the
 * multistatus XML into DavResource objects. Upload and folder creation return Result, turning
 * non-2xx statuses into ErrorResponseException.
 */
package com.norvitix.lib.driver.wevdav

import com.norvitix.lib.driver.DriveService
import com.norvitix.lib.driver.ErrorResponseException
import com.norvitix.lib.driver.model.SimpleDriveFile
import com.norvitix.lib.driver.model.SimpleDriveFileData
import com.norvitix.lib.driver.model.WebDAVToken
import com.norvitix.lib.driver.util.StreamContent
import io.ktor.client.HttpClient
import io.ktor.client.request.basicAuth
import io.ktor.client.request.header
import io.ktor.client.request.preparePut
import io.ktor.client.request.request
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.Url
import io.ktor.http.contentType
import io.ktor.http.encodeURLPathPart
import kotlin.time.Clock
import kotlin.time.ExperimentalTime
import nl.adaptivity.xmlutil.XmlDeclMode
import nl.adaptivity.xmlutil.serialization.XML
import okio.Path.Companion.toPath

class WebdavService(
    val folderId: Long,
    val webDAVToken: WebDAVToken,
    val httpClient: HttpClient,
    val decodeDisplayName: Boolean,
    private val timeParser: ITimeParser,
) : DriveService {

    private var webdavHost : String

    init {
        val webDAVUrl = Url(webDAVToken.url)
        // Ktor reports specifiedPort as 0 when the URL names no port, so the port is only kept
        // when written explicitly.
        webdavHost = if (webDAVUrl.specifiedPort > 0) {
            "${webDAVUrl.protocol.name}://${webDAVUrl.host}:" + webDAVUrl.specifiedPort
        } else {
            "${webDAVUrl.protocol.name}://${webDAVUrl.host}"
        }
    }

    /**
     * fileId is the absolute URL of the resource, and contentUri adds sourceId and updateTime to
     * it, so contentUri changes whenever the modification time changes; the folderId parameter
     * shadows the property.
     */
    fun createDriveFile(source: DavResource, folderId: Long) : SimpleDriveFile {
        val createTime = source.creation
        val updateTime = source.modified
        val fileName = source.name
        val fileSize = source.contentLength
        val filePath = source.path
        val fileId = webdavHost + source.encodePath
        val isDir = source.isDirectory
        val contentUri = url(webdavHost, source, folderId, updateTime)
        return SimpleDriveFile(fileName, createTime, updateTime, fileSize, filePath, fileId, isDir, contentUri)
    }

    /**
     * size and offset are not used, because one PROPFIND returns the whole level, and the second
     * value of the pair is always null; a null driveFile lists the token URL as the root.
     */
    override suspend fun getFolderFiles(
        driveFile: SimpleDriveFile?,
        onlyDir: Boolean,
        size: Int,
        offset: String?,
    ): Pair<SimpleDriveFileData, String?> {
        val files = if (driveFile != null) {
            getWebDAVFiles(webdavHost + driveFile.filePath)
        } else {
            getWebDAVFiles(webDAVToken.url)
        }
        val simpleFiles = files.filter { !onlyDir || it.isDirectory }.map { createDriveFile(it, folderId) }
        val folderPath = driveFile?.filePath ?: "/"
        // This local shadows the constructor property, so a root listing reports "" as its folder
        // id.
        val folderId = driveFile?.fileId ?: ""
        val folderFiles = SimpleDriveFileData(folderId, folderPath, driveFile?.extendId1, simpleFiles)
        return folderFiles to null
    }

    /**
     * parent is used as an already encoded server path and only the file name is encoded; for
     * example, parent "/a" and "/tmp/x y.txt" give webdavHost + "/a/x%20y.txt".
     */
    override suspend fun uploadFile(filePath: String, parent: String, driveId: String?): Result<String> {
        return runCatching {
            val localFile = filePath.toPath()
            val rootUpload = parent.isEmpty() || parent == "/"
            val uploadUrl = if (!rootUpload) {
                if (parent.endsWith("/")) {
                    webdavHost + parent + localFile.name.encodeURLPathPart()
                } else {
                    webdavHost + parent + "/" + localFile.name.encodeURLPathPart()
                }
            } else {
                if (webDAVToken.url.endsWith("/")) {
                    webDAVToken.url + localFile.name.encodeURLPathPart()
                } else {
                    webDAVToken.url + "/" + localFile.name.encodeURLPathPart()
                }
            }
            val response = httpClient.preparePut(uploadUrl) {
                setBody(StreamContent(localFile))
                contentType(ContentType.Application.OctetStream)
                basicAuth(webDAVToken.username, webDAVToken.pwd)
            }.execute()

            // The body is read before the status check so that it can go into the error message;
            // on success it becomes the Result value.
            val body = response.bodyAsText()
            if (response.status.value in 200..299) {
                return@runCatching body
            }
            // A 404 on an upload to the root is reported as a permission error instead of a plain
            // HTTP error.
            if (rootUpload && response.status.value == 404) {
                throw ErrorResponseException(response.status.value,
                    "upload to server permission error $uploadUrl $body")
            }
            throw ErrorResponseException(response.status.value, "http error ${response.status.value} $uploadUrl $body")
        }
    }

    override suspend fun createFolder(
        parent: String,
        driveId: String?,
        name: String
    ): Result<SimpleDriveFile> {
        return runCatching {
            // A blank name fails inside runCatching before any request is sent.
            if (name.isBlank()) {
                throw IllegalArgumentException("folder name is empty")
            }
            val parentUrl = getParentUrl(parent)
            // This host gets the parent folder listed before MKCOL
            if (parentUrl.startsWith("https://webdav.123pan.cn/")) {
                listFile(parentUrl)
            }
            val requestUrl = appendFolderUrl(parentUrl, name)
            val response = httpClient.request(requestUrl) {
                basicAuth(webDAVToken.username, webDAVToken.pwd)
                method = HttpMethod("MKCOL")
            }
            if (response.status.value in 200..299) {
                return@runCatching createFolderData(name, requestUrl)
            }
            // WebDAV answers MKCOL on an existing resource with 405, so the call counts as a
            // success only if a listing confirms a directory at that path.
            if (response.status.value == 405 && isExistDirectory(requestUrl)) {
                return@runCatching createFolderData(name, requestUrl)
            }
            val body = response.bodyAsText()
            throw ErrorResponseException(response.status.value, "http error ${response.status.value} $requestUrl $body")
        }
    }

    /**
     * Turns parent into an absolute URL: blank or "/" gives the root, full http(s) URLs pass
     * through, and relative names are joined with a slash, so "docs" gives webdavHost + "/docs".
     */
    private fun getParentUrl(parent: String): String {
        if (parent.isBlank() || parent == "/") {
            return webDAVToken.url
        } else if (parent.startsWith("http://") || parent.startsWith("https://")) {
            return parent
        } else if (parent.startsWith("/")) {
            return webdavHost + parent
        } else {
            return "$webdavHost/$parent"
        }
    }

    private fun appendFolderUrl(parentUrl: String, name: String): String {
        return parentUrl.trimEnd('/') + '/' + name.encodeURLPathPart() + '/'
    }

    /**
     * Both timestamps come from the local clock, not from the server, and the size is 0.
     */
    @OptIn(ExperimentalTime::class)
    private fun createFolderData(name: String, url: String): SimpleDriveFile {
        val path = Url(url).encodedPath
        return SimpleDriveFile(
            name,
            Clock.System.now().toEpochMilliseconds(),
            Clock.System.now().toEpochMilliseconds(),
            0,
            path,
            path,
            true,
            "",
            null
        )
    }

    /**
     * Any failure, including a null listing, gives false; paths are compared with trailing slashes
     * removed.
     */
    private suspend fun isExistDirectory(fileUrl: String): Boolean = runCatching {
        val path = Url(fileUrl).encodedPath.trimEnd('/')
        listFile(fileUrl)?.any { it.isDirectory && it.path.trimEnd('/') == path } == true
    }.getOrDefault(false)

    suspend fun getWebDAVFiles(fileUrl: String) : List<DavResource> {
        val files = listFile(fileUrl)
        return buildList {
            val encodeFilePath = Url(fileUrl).encodedPath
            files?.forEach {
                // Drops the entry for the folder that was requested, matching it with or without a
                // trailing slash on either side; for example, request "/dav/a" removes entry
                // "/dav/a/".
                if (it.path != encodeFilePath && it.path != "$encodeFilePath/" && "${it.path}/" != encodeFilePath) {
                    add(it)
                }
            }
        }
    }

    /**
     * Returns null without sending a request when a segment is skipped, and throws
     * ErrorResponseException on any non-2xx status.
     */
    private suspend fun listFile(fileUrl: String): List<DavResource>? {
        val body = """<?xml version="1.0" encoding="utf-8"?>
<D:propfind xmlns:D="DAV:">
    <D:allprop/>
</D:propfind>"""
        val requestUrl = Url(fileUrl)
        // Paths with segments starting with "#" or "." are not listed
        for (segment in requestUrl.rawSegments) {
            if (segment.startsWith("#")
                || segment.startsWith(".")) {
                return null
            }
        }

        val response = httpClient.request(requestUrl) {
            setBody(body)
            contentType(ContentType.Text.Xml)
            // Depth 1 asks for the resource and its direct children only.
            header("Depth", "1")
            basicAuth(webDAVToken.username, webDAVToken.pwd)
            method = HttpMethod("PROPFIND")
        }

        if (response.status.value !in 200..299) {
            throw ErrorResponseException(response.status.value)
        }

        // The parser ignores unknown elements, so extra properties from the server do not break
        // decoding; it is built again on each call.
        val xml = XML {
            this.autoPolymorphic = true
            this.xmlDeclMode = XmlDeclMode.Minimal
            defaultPolicy {
                this.pedantic = false
                ignoreUnknownChildren()
            }
        }
        val multistatus = xml.decodeFromString<Multistatus>(Multistatus.serializer(),response.bodyAsText())
        // A multistatus without response elements gives null rather than an empty list.
        return multistatus.response?.map { response ->
            DavResource(response, decodeDisplayName, timeParser)
        }
    }

    companion object {
        fun url(
            webdavHost: String,
            source: DavResource,
            folderId: Long,
            updateTime: Long
        ): String {
            return webdavHost + source.encodePath +
                    "?sourceId=$folderId&updateTime=$updateTime"
        }
    }
}

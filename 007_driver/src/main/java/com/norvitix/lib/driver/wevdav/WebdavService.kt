/*
 * Lists and uploads files on a WebDAV server for the drive abstraction. Construction derives the
 * scheme, host and port origin from the token URL, which later requests prepend to absolute server
 * paths. Listing sends a depth-1 PROPFIND, parses the multistatus XML into DavResource entries,
 * drops the entry for the listed folder itself and maps the rest to SimpleDriveFile. Uploads PUT a
 * local file under either the token root or a parent path, with basic auth from the token, and
 * return HTTP failures as Result failures.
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
import io.ktor.client.request.request
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.Url
import io.ktor.http.contentType
import io.ktor.http.encodeURLPathPart
import nl.adaptivity.xmlutil.XmlDeclMode
import nl.adaptivity.xmlutil.serialization.XML
import okio.Path.Companion.toPath
import java.util.concurrent.CancellationException

class WebdavService(
    val folderId: Long,
    val webDAVToken: WebDAVToken,
    val httpClient: HttpClient,
    val decodeDisplayName: Boolean,
    private val timeParser: ITimeParser
) : DriveService {

    private var webdavHost: String

    init {
        val url = Url(webDAVToken.url)
        webdavHost = if (url.specifiedPort > 0) {
            "${url.protocol.name}://${url.host}:${url.specifiedPort}"
        } else {
            "${url.protocol.name}://${url.host}"
        }
    }

    override suspend fun getFolderFiles(
        driveFile: SimpleDriveFile?,
        onlyDir: Boolean,
        size: Int,
        offset: String?
    ): Pair<SimpleDriveFileData, Nothing?> {
        // A null driveFile means the root, so the token URL itself is listed; otherwise filePath
        // is a server path appended to the origin.
        val resources = if (driveFile != null) {
            getWebDAVFiles(url = webdavHost + driveFile.filePath)
        } else  {
            getWebDAVFiles(url = webDAVToken.url)
        }
        val files = resources.filter { !onlyDir || it.isDirectory }.map { createDriveFile(it, folderId) }
        // Everything comes back in one page, so the second element of the pair is always null.
        return SimpleDriveFileData(
            fileId = driveFile?.fileId ?: "",
            filePath = driveFile?.filePath ?: "/",
            extendId1 = driveFile?.extendId1,
            files = files
        ) to null
    }

    fun createDriveFile(
        source: DavResource,
        folderId: Long
    ): SimpleDriveFile {
        return SimpleDriveFile(
            fileName = source.name,
            createTime = source.creation,
            updateTime = source.modified,
            fileLength = source.contentLength,
            filePath = source.path,
            fileId = webdavHost + source.encodePath,
            isDirectory = source.isDirectory,
            url = url(
                webdavHost = webdavHost,
                source = source,
                folderId = folderId,
                updateTime = source.modified
            )
        )
    }

    override suspend fun uploadFile(
        filePath: String,
        parent: String,
        driveId: String?
    ): Result<String> {
        return try {
            var isRootPath = false
            val localFile = filePath.toPath()
            val remoteFileFullPath: String
            if (parent.isEmpty() || parent == "/") {
                isRootPath = true
                remoteFileFullPath = if (webDAVToken.url.endsWith("/")) {
                    webDAVToken.url + localFile.name.encodeURLPathPart()
                } else {
                    webDAVToken.url + "/" + localFile.name.encodeURLPathPart()
                }
            } else {
                remoteFileFullPath = if (parent.endsWith("/")) {
                    webdavHost + parent + localFile.name.encodeURLPathPart()
                } else {
                    webdavHost + parent + "/" + localFile.name.encodeURLPathPart()
                }
            }
            val response = httpClient.request {
                url(remoteFileFullPath)
                // The body is streamed from the local file and labelled plain text whatever the
                // file holds.
                setBody(StreamContent(localFile))
                contentType(ContentType.Text.Plain)
                basicAuth(webDAVToken.username, webDAVToken.pwd)
                method = HttpMethod.Put
            }
            if (response.status.value !in 200..299) {
                // A 404 on the root path is reported as a permission error; any other non-2xx
                // status carries its code and the target URL.
                if (isRootPath && response.status.value == 404) {
                    return Result.failure(ErrorResponseException(
                        code = response.status.value ,
                        message = "upload to server permission error"
                    ))
                } else {
                    return Result.failure(
                        ErrorResponseException(
                            code = response.status.value,
                            message = "http error ${response.status.value} $remoteFileFullPath"
                        )
                    )
                }
            }
            Result.success(response.bodyAsText())
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * A depth-1 PROPFIND also returns the requested collection, so entries whose path equals the
     * request path, with or without a trailing slash, are removed; a null listing yields an empty
     * list.
     */
    suspend fun getWebDAVFiles(url: String): ArrayList<DavResource> {
        val files = listFile(url)
        val tempData = arrayListOf<DavResource>()
        files?.let {
            val ownUrlPath = Url(url).encodedPath
            for (p in files) {
                //web disk add /  or del /, it is inconvenience
                if (p.path != ownUrlPath && p.path != "$ownUrlPath/" && "${p.path}/" != ownUrlPath) {
                    tempData.add(p)
                }
            }
        }
        return tempData
    }

    private suspend fun listFile(url: String): List<DavResource>? {
        val propfindBody = """<?xml version="1.0" encoding="utf-8"?>
<D:propfind xmlns:D="DAV:">
    <D:allprop/>
</D:propfind>"""
        val urlPath = Url(url)
        // Any raw segment starting with "#" or "." counts as hidden, and null is returned without
        // sending a request.
        val hasHideFolder = urlPath.rawSegments.find { it.startsWith("#") || it.startsWith(".") } != null
        if (hasHideFolder) { return  null }

        val response: HttpResponse = httpClient.request(urlPath) {
            setBody(propfindBody)
            contentType(ContentType.Text.Xml)
            method = HttpMethod("PROPFIND")
            // Depth 1 asks for the collection and its immediate children only.
            header("Depth", "1")
            basicAuth(webDAVToken.username, webDAVToken.pwd)
        }
        // Unlike uploadFile, a non-2xx status here is thrown rather than wrapped in a Result.
        if (response.status.value !in 200..299) {
            throw ErrorResponseException(code = response.status.value)
        }
        // Lenient parsing skips elements the model does not declare, so extra server properties do
        // not fail decoding.
        val xml = XML {
            autoPolymorphic = true
            xmlDeclMode = XmlDeclMode.Minimal
            defaultPolicy {
                pedantic = false
                ignoreUnknownChildren()
            }
        }
        val multistatus = xml.decodeFromString<Multistatus>(Multistatus.serializer(), response.bodyAsText())
        // A multistatus with no response elements yields null, which getWebDAVFiles turns into an
        // empty list.
        val resources = multistatus.response ?: return null

        return resources.map {
            DavResource(it, decodeDisplayName, timeParser)
        }
    }

    companion object {

        fun url(
            webdavHost: String,
            source: DavResource,
            folderId: Long,
            updateTime: Long
        ): String {
            return webdavHost + source.encodePath + "?sourceId=" + folderId + "&updateTime=" + updateTime
        }

    }

}

/*
 * One resource of a PROPFIND reply as the service reads it: its encoded path, name, times, size
 * and whether it is a folder.
 */
package com.norvitix.lib.driver.wevdav

import io.ktor.http.Url
import io.ktor.http.decodeURLPart
import io.ktor.http.encodeURLPathPart

class DavResource(response: DavResponse, decodeDisplayName: Boolean, timeParser: ITimeParser) {
    private val props = response.propstat.mapNotNull { it.prop }

    /** The href path, percent-encoded as the server sent it; folders end in "/". */
    val path: String = if (response.href.contains("://")) Url(response.href).encodedPath else response.href

    /** The path with each segment encoded again, safe to append to the host. */
    val encodePath: String = path.split('/').joinToString("/") { it.decodeURLPart().encodeURLPathPart() }

    /** displayname, URL-decoded when asked; else the last path segment, decoded. */
    val name: String = props.firstNotNullOfOrNull { it.displayname }?.takeIf { it.isNotEmpty() }
        ?.let { if (decodeDisplayName) it.decodeURLPart() else it }
        ?: path.trimEnd('/').substringAfterLast('/').decodeURLPart()

    val modified: Long = props.firstNotNullOfOrNull { it.getlastmodified }?.let(timeParser::parse) ?: 0L

    /** creationdate, or the modification time when the server sends none. */
    val creation: Long = props.firstNotNullOfOrNull { it.creationdate }?.let(timeParser::parse) ?: modified

    val contentLength: Long = props.firstNotNullOfOrNull { it.getcontentlength } ?: 0L

    val isDirectory: Boolean = props.any { it.resourcetype?.collection != null }
}

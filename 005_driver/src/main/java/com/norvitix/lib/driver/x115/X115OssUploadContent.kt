/*
 * Storage PUT body: the file streamed as application/octet-stream, the type the signature names.
 */
package com.norvitix.lib.driver.x115

import com.norvitix.lib.driver.util.StreamContent
import io.ktor.http.ContentType
import okio.Path

class X115OssUploadContent(path: Path, size: Long) : StreamContent(path, ContentType.Application.OctetStream) {
    override val contentLength: Long = size
}

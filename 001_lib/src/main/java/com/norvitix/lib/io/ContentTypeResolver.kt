package com.norvitix.lib.io

/**
 * Resolves the content type of a response from its Content-Type and Content-Disposition.
 */
fun interface ContentTypeResolver {
    fun resolve(mimeType: String, contentDisposition: String?): String
}

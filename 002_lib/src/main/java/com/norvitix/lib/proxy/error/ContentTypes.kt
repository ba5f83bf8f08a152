package com.norvitix.lib.proxy.error

/** Accepts or refuses an upstream content type. */
fun interface ContentTypePredicate {
    fun test(contentType: String): Boolean
}

/** The content type to use, from the upstream Content-Type and Content-Disposition. */
fun interface ContentTypeResolver {
    fun resolve(contentType: String, contentDisposition: String?): String
}

/*
 * A lambda-implementable test of whether a MIME type is supported.
 */
package com.norvitix.lib.io

fun interface ContentFilter {
    fun supportsType(mimeType: String): Boolean
}

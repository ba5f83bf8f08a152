/*
 * Resolves a name from two strings; parse passes its arguments straight to resolve.
 */
package com.norvitix.lib.cache.util

interface NameResolver {
    fun resolve(name: String, key: String?): String

    fun parse(contentType: String, contentDisposition: String?): String = resolve(contentType, contentDisposition)
}

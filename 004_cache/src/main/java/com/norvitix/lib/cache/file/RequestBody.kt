/*
 * Pairs the raw bytes of a request body with their content type.
 */
package com.norvitix.lib.cache.file

class RequestBody(
    val contentType: String,
    val bytes: ByteArray
)

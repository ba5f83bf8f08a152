/*
 * Holds the URL, headers, method and optional body of a request.
 */
package com.norvitix.lib.cache.file

class ProxyRequest(
    val url: String,
    val headers: Map<*, *>,
    val method: String,
    val body: RequestBody?,
)

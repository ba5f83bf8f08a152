/*
 * Lets code name the proxy http package's HttpStatusException as HttpResponseException.
 */
package com.norvitix.lib.media.cache.exception

typealias HttpResponseException = com.norvitix.lib.cache.proxy.http.HttpStatusException

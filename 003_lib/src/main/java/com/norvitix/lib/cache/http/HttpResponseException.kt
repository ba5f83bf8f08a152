package com.norvitix.lib.cache.http

/** An upstream status that is not a success (responseCode). */
typealias HttpResponseException = com.norvitix.lib.cache.proxy.http.HttpStatusException

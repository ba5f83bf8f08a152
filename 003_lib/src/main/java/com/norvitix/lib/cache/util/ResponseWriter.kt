package com.norvitix.lib.cache.util

/** The response side of a proxied request. */
typealias ResponseSink = ProxySink

/** The client connection of a proxied request. */
typealias ClientSession = ProxySource

/** Answers the client for an upstream failure, or only logs one that comes after the head. */
typealias ErrorResponder = ProxyErrorHandler

/** Required by the cache builder, never used. */
typealias Verifier = CancelToken

object ResponseWriter {
    suspend fun writeHeader(output: ResponseSink, text: String) {
        com.norvitix.lib.cache.util.writeHeader(output, text)
    }
}

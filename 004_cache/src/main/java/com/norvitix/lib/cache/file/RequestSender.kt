/*
 * Contract for a suspending send of a URL with headers and a start-end range.
 */
package com.norvitix.lib.cache.file

interface RequestSender {
    suspend fun send(url: String, headers: Map<*, *>, start: Long, end: Long): Any?
}

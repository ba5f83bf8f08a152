/*
 * Contract for a stream handle: close it, flush it, and get its StreamSource, which may be null.
 */
package com.norvitix.lib.cache.file

interface StreamCallback {
    fun close()
    fun flush(): Unit?
    fun getSource(): StreamSource?
}

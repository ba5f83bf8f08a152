package com.norvitix.lib.metadata.reader

import java.nio.charset.Charset

/**
 * Fed with the bytes of a text field; detectedCharset is null when it can't tell.
 */
interface CharsetDetector {

    fun handleData(bytes: ByteArray, offset: Int, length: Int)

    val detectedCharset: Charset?
}

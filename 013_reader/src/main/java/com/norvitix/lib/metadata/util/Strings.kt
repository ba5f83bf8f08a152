package com.norvitix.lib.metadata.util

import com.fleeksoft.charset.Charsets
import com.fleeksoft.charset.decodeToString
import java.nio.charset.Charset

val Charsets.UTF_8: Charset get() = UTF8

val Charsets.UTF_16BE: Charset get() = java.nio.charset.StandardCharsets.UTF_16BE

/**
 * Decodes a NUL-padded field with the NULs removed.
 */
fun ByteArray.decodeToStringRemoveEmpty(charset: Charset, offset: Int, length: Int): String =
    decodeToString(charset, offset, length).replace("\u0000", "")

/**
 * Swaps the byte order, so a little-endian size read big-endian comes out right.
 */
fun Int.reverseBytes(): Int = Integer.reverseBytes(this)

/*
 * Hashes and compares byte arrays by their content, not by identity.
 */
package com.norvitix.lib.proxy.error

object ByteArrays {
    fun contentHash(bytes: ByteArray): Int = bytes.contentHashCode()

    fun contentEquals(bytes: ByteArray, other: ByteArray?): Boolean = bytes.contentEquals(other)
}

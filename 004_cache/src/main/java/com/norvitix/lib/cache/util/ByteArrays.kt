/*
 * Content-based hash and equality for nullable byte arrays; arrays that are equal under
 * equalsBytes always get the same hashBytes.
 */
package com.norvitix.lib.cache.util

object ByteArrays {
    /**
     * Signed bytes are folded as 31 * hash + b, starting from 1: [1, 2] gives 31 * 32 + 2 = 994,
     * and null gives 0.
     */
    fun hashBytes(bytes: ByteArray?): Int {
        if (bytes == null) {
            return 0
        }
        var hash = 1
        for (b in bytes) {
            hash = 31 * hash + b.toInt()
        }
        return hash
    }

    /**
     * Any null argument, including both arguments being null, yields false.
     */
    fun equalsBytes(bytes1: ByteArray?, bytes2: ByteArray?) : Boolean {
        if (bytes1 == null || bytes2 == null || bytes1.size != bytes2.size) {
            return false
        }
        for (i in bytes1.indices) {
            if (bytes1[i] != bytes2[i]) {
                return false
            }
        }
        return true
    }
}

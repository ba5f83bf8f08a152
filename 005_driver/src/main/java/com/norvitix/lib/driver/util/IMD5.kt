/*
 * Computes the lowercase hex MD5 of a whole local file; handed in by the caller.
 */
package com.norvitix.lib.driver.util

interface IMD5 {
    fun md5(filePath: String): String
}

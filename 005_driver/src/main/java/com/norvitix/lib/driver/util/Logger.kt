/*
 * Debug and error lines of the drive services, written to stderr.
 */
package com.norvitix.lib.driver.util

object Logger {
    fun d(message: String, tag: String? = null) {
        System.err.println("D/${tag ?: "driver"}: $message")
    }

    fun e(message: String, throwable: Throwable? = null, tag: String? = null) {
        System.err.println("E/${tag ?: "driver"}: $message" + (throwable?.let { " ($it)" } ?: ""))
    }
}

package com.norvitix.lib.metadata.util

/**
 * Logs through java.util.logging, one logger per tag: d at FINE (off by default), e at SEVERE.
 */
object Logger {

    fun d(message: String, tag: String = "metadata") {
        java.util.logging.Logger.getLogger(tag).fine(message)
    }

    fun e(message: String, tag: String = "metadata") {
        java.util.logging.Logger.getLogger(tag).severe(message)
    }
}

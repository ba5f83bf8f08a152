/*
 * Level-filtered helpers over Logger for DEBUG, ERROR and WARNING. Each checks isLoggable for its
 * own level before calling the lambda. The tag only labels the output, because Logger decides by
 * level alone.
 */
package com.norvitix.lib.cache.core.util

import com.norvitix.lib.io.LogLevel
import com.norvitix.lib.io.Logger

/**
 * The message is built only when its level is logged.
 */
fun d(tag: String? = null, throwable: Throwable? = null, message: () -> String) {
    if (Logger.isLoggable(LogLevel.DEBUG, tag)) {
        Logger.debug(message(), throwable, tag)
    }
}

fun e(tag: String? = null, throwable: Throwable? = null, message: () -> String) {
    if (Logger.isLoggable(LogLevel.ERROR, tag)) {
        Logger.error(message(), throwable, tag)
    }
}

fun w(tag: String? = null, throwable: Throwable? = null, message: () -> String) {
    if (Logger.isLoggable(LogLevel.WARNING, tag)) {
        Logger.warn(message(), throwable, tag)
    }
}

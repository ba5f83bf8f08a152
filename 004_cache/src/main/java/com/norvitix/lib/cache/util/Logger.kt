/*
 * Fans log calls out to a process-wide list of LogWriter sinks. Each level method funnels into the
 * private log, which checks whether any sink accepts the level and, if one does, writes to every
 * sink. The one- and two-letter methods are aliases, and log and logMessage both log at DEBUG.
 */
package com.norvitix.lib.cache.util

object Logger {

    /**
     * With no sinks added, every call is dropped.
     */
    private val sinks = arrayListOf<LogWriter>()

    fun addSink(sink: LogWriter) {
        sinks += sink
    }

    /**
     * The tag is not consulted. The result is true as soon as one sink accepts the level.
     */
    fun isLoggable(level: LogLevel, tag: String?): Boolean {
        for (sink in sinks) {
            if (sink.isLoggable(level)) {
                return true
            }
        }

        return false
    }

    private fun dispatch(level: LogLevel, tag: String?, throwable: Throwable?, message: String) {
        for (sink in sinks) {
            // Every sink receives the message once any sink accepts the level, including sinks
            // whose own isLoggable rejects it.
            sink.write(level, tag, throwable, message)
        }
    }

    fun info(message: String, throwable: Throwable? = null, tag: String? = null) {
        log(LogLevel.INFO, tag, throwable, message)
    }

    fun debug(message: String, throwable: Throwable? = null, tag: String? = null) {
        log(LogLevel.DEBUG, tag, throwable, message)
    }

    fun warn(message: String, throwable: Throwable? = null, tag: String? = null) {
        log(LogLevel.WARNING, tag, throwable, message)
    }

    fun error(message: String, throwable: Throwable? = null, tag: String? = null) {
        log(LogLevel.ERROR, tag, throwable, message)
    }

    fun d(message: String, throwable: Throwable? = null, tag: String? = null) = debug(message, throwable, tag)

    fun i(message: String, throwable: Throwable? = null, tag: String? = null) = info(message, throwable, tag)

    fun w(message: String, throwable: Throwable? = null, tag: String? = null) = warn(message, throwable, tag)

    fun e(message: String, throwable: Throwable? = null, tag: String? = null) = error(message, throwable, tag)

    /**
     * The block runs before the level check, so the message is built even when nothing will log
     * it.
     */
    fun e(tag: String, block: () -> String) = error(block(), tag = tag)

    fun log(message: String, throwable: Throwable? = null, tag: String? = null) = debug(message, throwable, tag)

    fun logMessage(message: String, throwable: Throwable? = null, tag: String? = null) = debug(message, throwable, tag)

    private fun log(level: LogLevel, tag: String?, throwable: Throwable?, message: String) {
        if (isLoggable(level, tag)) {
            dispatch(level, tag, throwable, message)
        }
    }

    /**
     * Skips the level check and calls every sink.
     */
    fun logException(throwable: Throwable, tag: String, message: String) {
        for (sink in sinks) {
            sink.logException(throwable, tag, message)
        }
    }

    fun exception(throwable: Throwable, tag: String, message: String) = logException(throwable, tag, message)

}

/*
 * Routes log messages to sinks added at run time. Each level method ends in one private write that
 * offers the message only to sinks that accept its level and tag. log instead sends a throwable to
 * every sink at ERROR. The sink list is copy-on-write, so a sink added while a message is being
 * sent does not disturb that loop.
 */
package com.norvitix.lib.proxy.error

import java.util.concurrent.CopyOnWriteArrayList

enum class LogLevel {
    DEBUG, INFO, WARNING, ERROR
}

/**
 * Where log messages go; add one with [Logger.addSink].
 */
interface LogSink {
    fun isLoggable(level: LogLevel, tag: String?): Boolean = true

    fun write(level: LogLevel, tag: String?, message: String, throwable: Throwable?)
}

/**
 * Sends each message to the sinks that accept its level. With no sinks, nothing is written.
 */
object Logger {

    /**
     * Copy-on-write, so each loop walks a fixed snapshot even if addSink runs at the same time.
     */
    private val sinks = CopyOnWriteArrayList<LogSink>()

    fun addSink(sink: LogSink) {
        sinks += sink
    }

    /**
     * True when at least one sink accepts the level and tag; with no sinks it is false.
     */
    fun isLoggable(level: LogLevel, tag: String?): Boolean = sinks.any { it.isLoggable(level, tag) }

    fun debug(message: String, throwable: Throwable? = null, tag: String? = null) =
        write(LogLevel.DEBUG, message, throwable, tag)

    /**
     * d and i are short forms that pass the same arguments to debug and info.
     */
    fun d(message: String, throwable: Throwable? = null, tag: String? = null) = debug(message, throwable, tag)

    fun info(message: String, throwable: Throwable? = null, tag: String? = null) =
        write(LogLevel.INFO, message, throwable, tag)

    fun i(message: String, throwable: Throwable? = null, tag: String? = null) = info(message, throwable, tag)

    fun warn(message: String, throwable: Throwable? = null, tag: String? = null) =
        write(LogLevel.WARNING, message, throwable, tag)

    fun error(message: String, throwable: Throwable? = null, tag: String? = null) =
        write(LogLevel.ERROR, message, throwable, tag)

    /** Reported to every sink at ERROR, whatever the levels they accept. */
    fun log(throwable: Throwable, tag: String, message: String) {
        for (sink in sinks) {
            sink.write(LogLevel.ERROR, tag, message, throwable)
        }
    }

    /**
     * The argument order here is message, throwable, tag, while sinks take level, tag, message,
     * throwable.
     */
    private fun write(level: LogLevel, message: String, throwable: Throwable?, tag: String?) {
        for (sink in sinks) {
            if (sink.isLoggable(level, tag)) sink.write(level, tag, message, throwable)
        }
    }
}

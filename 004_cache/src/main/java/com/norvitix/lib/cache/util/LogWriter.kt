/*
 * Base for log sinks. write forwards straight to doWrite without checking isLoggable, which
 * accepts every level unless overridden.
 */
package com.norvitix.lib.cache.util

abstract class LogWriter {

    open fun isLoggable(level: LogLevel): Boolean = true

    fun write(level: LogLevel, tag: String?, throwable: Throwable?, message: String) {
        doWrite(level, tag, throwable, message)
    }

    protected abstract fun doWrite(level: LogLevel, tag: String?, throwable: Throwable?, message: String)

    abstract fun logException(throwable: Throwable, tag: String, message: String)

}

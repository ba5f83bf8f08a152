package com.norvitix.lib.io

/**
 * Writes each message at or above level to standard error; a null level turns logging off.
 */
object Logger {

    @Volatile
    var level: LogLevel? = LogLevel.WARNING

    /**
     * Only the level decides; the tag is written but not checked.
     */
    fun isLoggable(level: LogLevel, tag: String?): Boolean {
        val minimum = this.level ?: return false
        return level >= minimum
    }

    fun isEnabled(level: LogLevel, tag: String?): Boolean = isLoggable(level, tag)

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

    private fun log(level: LogLevel, tag: String?, throwable: Throwable?, message: String) {
        if (isLoggable(level, tag)) {
            System.err.println("$level ${tag ?: "-"}: $message")
            throwable?.printStackTrace()
        }
    }
}

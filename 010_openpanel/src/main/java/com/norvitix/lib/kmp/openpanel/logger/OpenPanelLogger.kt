/*
 * Defines a logging contract where each severity helper forwards to the single abstract log
 * method, so an implementation only needs to override log.
 */
package com.norvitix.lib.kmp.openpanel.logger

interface OpenPanelLogger {
    enum class Severity {
        Verbose,
        Debug,
        Info,
        Warn,
        Error,
    }

    fun verbose(message: String) {
        log(Severity.Verbose, message)
    }

    fun debug(message: String) {
        log(Severity.Debug, message)
    }

    fun info(message: String) {
        log(Severity.Info, message)
    }

    /**
     * Only warn and error accept a throwable; the other helpers always pass null.
     */
    fun warn(message: String, throwable: Throwable? = null) {
        log(Severity.Warn, message, throwable)
    }

    fun error(message: String, throwable: Throwable? = null) {
        log(Severity.Error, message, throwable)
    }

    fun log(
        severity: Severity,
        message: String,
        throwable: Throwable? = null,
    )
}

/*
 * Supplies a default logger implementation whose log method ignores every severity, message and
 * throwable passed in.
 */
package com.norvitix.lib.kmp.openpanel.logger

class DefaultOpenPanelLogger : OpenPanelLogger {

    override fun log(
        severity: OpenPanelLogger.Severity,
        message: String,
        throwable: Throwable?
    ) {
        // No-op logger: all messages are discarded.
    }

}

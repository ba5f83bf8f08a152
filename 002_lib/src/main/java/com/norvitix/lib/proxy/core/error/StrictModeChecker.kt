package com.norvitix.lib.proxy.core.error

/**
 * State checks of the cache; a failed one throws IllegalStateException.
 */
object StrictModeChecker {

    fun check(expression: Boolean) {
        if (!expression) throw IllegalStateException()
    }

    fun check(expression: Boolean, message: String) {
        if (!expression) throw IllegalStateException(message)
    }

    fun <T> check(reference: T?): T = reference ?: throw IllegalStateException()
}

package com.norvitix.lib.io

/**
 * A false state or a null value throws IllegalStateException.
 */
object CacheThreadGuard {
    fun check(state: Boolean) {
        if (!state) {
            throw IllegalStateException()
        }
    }

    fun check(state: Boolean, message: String) {
        if (!state) {
            throw IllegalStateException(message)
        }
    }

    fun <T> check(value: T?): T = value ?: throw IllegalStateException()
}

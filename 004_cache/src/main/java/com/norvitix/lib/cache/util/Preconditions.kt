/*
 * Guard helpers that throw IllegalStateException, IllegalArgumentException or
 * NullPointerException, without a message except in the checkState overload that takes one.
 */
package com.norvitix.lib.cache.util

object Preconditions {
    fun checkState(condition: Boolean) {
        if (!condition) {
            throw IllegalStateException()
        }
    }

    fun checkState(condition: Boolean, msg: String) {
        if (!condition) {
            throw IllegalStateException(msg)
        }
    }

    fun checkArgument(arg: Boolean) {
        if (!arg) {
            throw IllegalArgumentException()
        }
    }

    /**
     * Being inline, a non-null value passes straight back to the caller typed as non-null T.
     */
    @Suppress("NOTHING_TO_INLINE")
    inline fun <T> checkNotNull(value: T?): T =
        value ?: throw NullPointerException()
}

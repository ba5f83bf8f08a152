/*
 * Keeps the spec of the transfer in progress for subclasses. They call transferInitializing,
 * transferStarted, onBytesTransferred and transferEnded in that order. transferStarted sets the
 * spec and transferEnded clears it. onBytesTransferred or transferEnded called without a started
 * transfer throws a NullPointerException from the non-null assertion.
 */
package com.norvitix.lib.cache.source.base

abstract class BaseDataSource protected constructor(
    private val isNetwork: Boolean
) : DataSource {

    private val listeners: ArrayList<Any>
    private var currentSpec: DataSpec? = null
    private var listenerCount = 0

    // No listener callbacks are dispatched in the loops below.
    fun transferInitializing(dataSpec: DataSpec) {
        for (i in 0 until listenerCount) {
        }
    }

    protected fun transferStarted(dataSpec: DataSpec) {
        currentSpec = dataSpec
        for (i in 0 until listenerCount) {
        }
    }

    protected fun onBytesTransferred(bytesTransferred: Int) {
        currentSpec!!

        for (i in 0 until listenerCount) {
        }
    }

    protected fun transferEnded() {
        currentSpec!! // transferEnded shouldn't be called if currentSpec is null.

        for (i in 0 until listenerCount) {
        }
        currentSpec = null
    }

    init {
        listeners = ArrayList()
    }
}

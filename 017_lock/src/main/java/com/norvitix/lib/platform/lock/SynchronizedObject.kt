/*
 * Pairs one ReentrantLock with one condition, so lock, await and signalAll all act on the same
 * monitor.
 */
package com.norvitix.lib.platform.lock

import java.util.concurrent.locks.ReentrantLock

internal class SynchronizedObject {

    private val reentrantLock = ReentrantLock()

    private val condition = reentrantLock.newCondition()

    /**
     * The caller must hold the lock; await releases it while waiting and takes it back before
     * returning.
     */
    fun await() = condition.await()

    fun signalAll(){
        condition.signalAll()
    }

    fun lock() {
        reentrantLock.lock()
    }

    fun unlock() {
        reentrantLock.unlock()
    }
}

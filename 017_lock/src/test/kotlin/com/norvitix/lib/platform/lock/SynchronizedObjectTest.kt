/*
 * Checks that a thread waiting in SynchronizedObject.await wakes up and sees the value another
 * thread set before calling signalAll.
 */
package com.norvitix.lib.platform.lock

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread

class SynchronizedObjectTest {

    @Test
    fun waiterSeesValueSetBySignaller() {
        val lock = SynchronizedObject()
        var value = 0
        var seen = -1
        val waiting = CountDownLatch(1)
        val waiter = thread {
            lock.withLock {
                waiting.countDown()
                // The loop checks value again, so a wakeup before 42 is set only waits again.
                while (value == 0) lock.await()
                seen = value
            }
        }
        // Makes sure the waiter holds the lock before the signaller takes it.
        waiting.await(5, TimeUnit.SECONDS)
        synchronized(lock) {
            value = 42
            lock.signalAll()
        }
        waiter.join(5_000)
        assertEquals(42, seen)
    }
}

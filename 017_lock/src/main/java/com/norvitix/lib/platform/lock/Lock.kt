/*
 * Runs a block while holding a SynchronizedObject's lock, and the finally clause unlocks it even
 * when the block throws.
 */
package com.norvitix.lib.platform.lock

internal inline fun synchronized(
    synchronizedObject: SynchronizedObject,
    block: () -> Any?): Any? {
    synchronizedObject.lock()
    try {
        return block()
    } finally {
        synchronizedObject.unlock()
    }
}

/**
 * Does the same as synchronized but returns the block's own type T instead of Any?.
 */
internal inline fun <T> SynchronizedObject.withLock(block: () -> T): T {
    lock()
    try {
        return block()
    } finally {
        unlock()
    }
}

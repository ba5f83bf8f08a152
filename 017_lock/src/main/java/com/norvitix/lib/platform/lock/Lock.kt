package com.norvitix.lib.platform.lock

internal actual inline fun synchronized(
    synchronizedObject: SynchronizedObject,
    block: () -> Any?): Any? {
    // Locking outside try keeps finally from unlocking a lock never taken.
    synchronizedObject.lock()
    try {
        return block()
    } finally {
        synchronizedObject.unlock()
    }
}

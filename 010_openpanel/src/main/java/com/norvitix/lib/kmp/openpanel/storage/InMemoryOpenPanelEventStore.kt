/*
 * Keeps queued event requests in a mutex-guarded deque in insertion order, so the oldest entries
 * sit at the front. Insert assigns ids, getOldest reads from the front, deleteByIds removes
 * entries by id, and trimToLimit drops the oldest entries first.
 */
package com.norvitix.lib.kmp.openpanel.storage

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class InMemoryOpenPanelEventStore(
) : OpenPanelEventStore {
    private val mutex = Mutex()

    /**
     * Starts at 1 and only increases, so ids are unique within one instance.
     */
    private var nextId = 1L

    private val items = ArrayDeque<StoredEvent>()

    override suspend fun insert(
        requestJson: String,
        createdAt: Long,
    ): Long {
        return mutex.withLock {
            val id = nextId++
            items.addLast(
                StoredEvent(
                    id = id,
                    requestJson = requestJson,
                    createdAt = createdAt,
                )
            )
            id
        }
    }

    override suspend fun count(): Int {
        return mutex.withLock { items.size }
    }

    override suspend fun getOldest(limit: Int): List<StoredEvent> {
        return mutex.withLock {
            // Returns a new list of at most limit front entries; with 2 items and limit 5 it
            // returns both.
            if (limit <= 0) emptyList() else items.take(limit)
        }
    }

    override suspend fun deleteByIds(ids: List<Long>) {
        mutex.withLock {
            if (ids.isNotEmpty()) {
                // A hash set keeps each membership check constant time while the deque is scanned.
                val idSet = ids.toHashSet()
                items.removeAll { it.id in idSet }
            }
        }
    }

    override suspend fun trimToLimit(maxRows: Int) {
        mutex.withLock {
            // A nonpositive limit leaves the items untouched rather than clearing them.
            if (maxRows <= 0) return@withLock
            while (items.size > maxRows) {
                items.removeFirst()
            }
        }
    }
}

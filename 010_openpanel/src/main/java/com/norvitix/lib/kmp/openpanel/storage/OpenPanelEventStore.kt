/*
 * Storage for encoded event requests waiting for upload. Ids grow with each insert, so the lowest
 * ids are the oldest events.
 */
package com.norvitix.lib.kmp.openpanel.storage

interface OpenPanelEventStore {
    /** Saves one request body and returns its new id. */
    suspend fun insert(requestJson: String, createdAt: Long): Long

    suspend fun count(): Int

    /** At most [limit] events, oldest first. */
    suspend fun getOldest(limit: Int): List<StoredEvent>

    suspend fun deleteByIds(ids: List<Long>)

    /** Drops the oldest events until at most [maxRows] remain. */
    suspend fun trimToLimit(maxRows: Int)
}

/*
 * Persists request JSON with its creation time through a Room DAO and maps stored rows back to
 * StoredEvent values for callers.
 */
package com.norvitix.lib.kmp.openpanel.storage

internal class RoomOpenPanelEventStore(
    private val dao: OpenPanelEventDao
) : OpenPanelEventStore {

    override suspend fun insert(requestJson: String, createdAt: Long): Long {
        return dao.insert(
            OpenPanelEventEntity(
                requestJson = requestJson,
                createdAt = createdAt
            )
        )
    }

    override suspend fun count(): Int = dao.count()

    override suspend fun getOldest(limit: Int): List<StoredEvent> {
        // A zero or negative limit returns an empty list without querying the DAO.
        if (limit <= 0) return emptyList()
        return dao.getOldest(limit).map { StoredEvent(it.id, it.requestJson, it.createdAt) }
    }

    override suspend fun deleteByIds(ids: List<Long>) {
        if (ids.isEmpty()) return
        // Delete in batches to stay within SQL bind-parameter limits
        ids.chunked(DELETE_CHUNK_SIZE).forEach { chunk ->
            dao.deleteByIds(chunk)
        }
    }

    override suspend fun trimToLimit(maxRows: Int) {
        if (maxRows <= 0) return
        // Counting first skips the trim query when the table already fits, e.g. 80 rows with
        // maxRows 100.
        if (dao.count() <= maxRows) return
        dao.trimToLimit(maxRows)
    }
}

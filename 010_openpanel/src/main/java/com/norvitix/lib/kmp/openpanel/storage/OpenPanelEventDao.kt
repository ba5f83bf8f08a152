/*
 * Room queries on the event table, run by OpenPanelEventDaoImpl in OpenPanelDatabaseImpl.kt.
 */
package com.norvitix.lib.kmp.openpanel.storage

import androidx.room3.Dao
import androidx.room3.Insert
import androidx.room3.Query

@Dao
interface OpenPanelEventDao {
    @Insert
    suspend fun insert(entity: OpenPanelEventEntity): Long

    @Query("SELECT COUNT(*) FROM openpanel_events")
    suspend fun count(): Int

    @Query("SELECT * FROM openpanel_events ORDER BY id ASC LIMIT :limit")
    suspend fun getOldest(limit: Int): List<OpenPanelEventEntity>

    @Query("DELETE FROM openpanel_events WHERE id IN (:ids)")
    suspend fun deleteByIds(ids: List<Long>)

    /** Keeps the newest [maxRows] rows. */
    @Query("DELETE FROM openpanel_events WHERE id NOT IN (SELECT id FROM openpanel_events ORDER BY id DESC LIMIT :maxRows)")
    suspend fun trimToLimit(maxRows: Int)
}

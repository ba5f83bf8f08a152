/*
 * Declares the Room database with one event entity table at schema version 1, exposing its DAO.
 */
package com.norvitix.lib.kmp.openpanel.storage

import androidx.room3.ConstructedBy
import androidx.room3.Database
import androidx.room3.RoomDatabase

@Database(
    entities = [OpenPanelEventEntity::class],
    version = 1,
)
@ConstructedBy(OpenPanelDatabaseConstructor::class)
abstract class OpenPanelDatabase : RoomDatabase() {
    abstract fun eventDao(): OpenPanelEventDao
}

/*
 * Builds the Room event store on a SQLite database file at path, through the bundled SQLite
 * driver, so events that were not sent are kept for the next run.
 */
package com.norvitix.lib.kmp.openpanel.storage

import androidx.room3.Room
import androidx.sqlite.driver.bundled.BundledSQLiteDriver

fun createRoomOpenPanelEventStore(path: String): OpenPanelEventStore = RoomOpenPanelEventStore(
    Room.databaseBuilder<OpenPanelDatabase>(path) { OpenPanelDatabaseConstructor.initialize() }
        .setDriver(BundledSQLiteDriver()).build().eventDao()
)

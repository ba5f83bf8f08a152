package com.norvitix.lib.kmp.openpanel.storage

import androidx.room3.Room
import androidx.sqlite.driver.bundled.BundledSQLiteDriver
import java.nio.file.Path
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class RoomOpenPanelEventStoreTest {
    @Test
    fun `room store keeps events in a SQLite file across reopen`(@TempDir dir: Path) = runBlocking {
        fun open() = Room.databaseBuilder<OpenPanelDatabase>(dir.resolve("events.db").toString()) {
            OpenPanelDatabaseConstructor.initialize()
        }.setDriver(BundledSQLiteDriver()).build()

        val first = open()
        val ids = RoomOpenPanelEventStore(first.eventDao()).let { store -> listOf("a", "b", "c").map { store.insert(it, 100L) } }
        first.close()

        val second = open()
        val store = RoomOpenPanelEventStore(second.eventDao())
        assertEquals(listOf("a", "b", "c"), store.getOldest(10).map { it.requestJson })
        store.trimToLimit(2)
        assertEquals(listOf("b", "c"), store.getOldest(10).map { it.requestJson })
        store.deleteByIds(listOf(ids[1]))
        assertEquals(listOf(StoredEvent(ids[2], "c", 100L)), store.getOldest(10))
        assertEquals(1, store.count())
        second.close()
    }
}

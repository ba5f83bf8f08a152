/*
 * Checks that the Room-backed store keeps rows in its SQLite file when a second store is opened on
 * the same path, and that trimming and deleting by id leave the expected rows.
 */
package com.norvitix.lib.kmp.openpanel.storage

import java.nio.file.Path
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class RoomOpenPanelEventStoreTest {
    @Test
    fun `room store keeps events in a SQLite file across reopen`(@TempDir dir: Path) = runBlocking {
        val path = dir.resolve("events.db").toString()
        // The ids returned by insert are kept so that specific rows can be deleted later.
        val ids = createRoomOpenPanelEventStore(path).let { store -> listOf("a", "b", "c").map { store.insert(it, 100L) } }

        val store = createRoomOpenPanelEventStore(path)
        assertEquals(listOf("a", "b", "c"), store.getOldest(10).map { it.requestJson })
        // Trimming to 2 removes "a", the lowest id.
        store.trimToLimit(2)
        assertEquals(listOf("b", "c"), store.getOldest(10).map { it.requestJson })
        store.deleteByIds(listOf(ids[1]))
        assertEquals(listOf(StoredEvent(ids[2], "c", 100L)), store.getOldest(10))
        assertEquals(1, store.count())
    }
}

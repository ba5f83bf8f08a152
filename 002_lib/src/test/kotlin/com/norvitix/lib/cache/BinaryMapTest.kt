/*
 * Checks that editing a BinaryMap with ContentMetadataMutations gives a map that reads back
 * strings, longs and raw bytes. It also checks that the same instance comes back when an edit
 * changes nothing, and that maps compare and hash by content whatever the insertion order.
 */
package com.norvitix.lib.cache

import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotSame
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class BinaryMapTest {

    @Test
    fun `edits give a new map of the stored values, or the same map when nothing changes`() {
        val map = BinaryMap.empty().edit(
            ContentMetadataMutations().set("type", "audio/ogg").set("length", 1L).set("raw", byteArrayOf(7)),
        )
        assertEquals("audio/ogg", map.getString("type", null))
        assertEquals(1L, map.getLong("length", -1))
        // A long is stored as eight big-endian bytes, so 1 becomes seven zeros and then 1.
        assertArrayEquals(byteArrayOf(0, 0, 0, 0, 0, 0, 0, 1), map.entries().first { it.key == "length" }.value)
        assertEquals(-1L, map.getLong("missing", -1))

        // Setting a key to its current value is no change, so the same instance is returned.
        assertSame(map, map.edit(ContentMetadataMutations().set("type", "audio/ogg")))
        val removed = map.edit(ContentMetadataMutations().remove("type"))
        assertNotSame(map, removed)
        assertNull(removed.getString("type", null))
        assertEquals(removed, BinaryMap.empty().edit(ContentMetadataMutations().set("length", 1L).set("raw", byteArrayOf(7))))
        assertEquals(removed.hashCode(), BinaryMap.empty().edit(ContentMetadataMutations().set("raw", byteArrayOf(7)).set("length", 1L)).hashCode())
    }
}

/*
 * Tests MMKVObservableSettings: typed values are written under a store name and read back through
 * a second instance of the same name, and per-key listeners fire on puts and removals. Removal
 * hands defaulted listeners their default and nullable listeners null, while deactivation silences
 * a listener. The tests also pin what happens when callbacks change the listener list
 * mid-dispatch, and that listeners belong to one instance and ignore clear.
 */
package com.norvitix.lib.kmp.kv

import com.russhwolf.settings.SettingsListener
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Path

class MMKVObservableSettingsTest {
    @TempDir
    lateinit var dir: Path

    @BeforeEach
    fun root() {
        // The property is set before each test builds its instances; instances built with the same
        // name then share stored values, as storesTypedValuesUnderAName relies on.
        System.setProperty("mmkv.root", dir.toString())
    }

    @Test
    fun storesTypedValuesUnderAName() {
        val s = MMKVObservableSettings("typed")
        // Nothing is stored yet, so the default 7 comes back and the nullable getter gives null.
        assertEquals(7, s.getInt("i", 7))
        assertNull(s.getStringOrNull("s"))
        s.putBoolean("b", true)
        s.putInt("i", 1)
        s.putLong("l", 2L)
        s.putFloat("f", 1.5f)
        s.putDouble("d", 2.5)
        s.putString("s", "v")

        // A second instance with the same name sees all six values, of all six types, written
        // through the first.
        val again = MMKVObservableSettings("typed")
        assertEquals(true, again.getBooleanOrNull("b"))
        assertEquals(1, again.getInt("i", 0))
        assertEquals(2L, again.getLongOrNull("l"))
        assertEquals(1.5f, again.getFloat("f", 0f))
        assertEquals(2.5, again.getDoubleOrNull("d"))
        assertEquals("v", again.getString("s", ""))
        assertEquals(setOf("b", "i", "l", "f", "d", "s"), again.keys)
        assertEquals(6, again.size)

        // A removal through one instance is visible through the other, and getInt then falls back
        // to the default, here -1.
        again.remove("i")
        assertFalse(s.hasKey("i"))
        assertEquals(-1, s.getInt("i", -1))
        assertTrue(s.hasKey("s"))
        // clear on one instance empties the shared store, so the other reports size 0.
        s.clear()
        assertEquals(0, again.size)
    }

    @Test
    fun listenersGetPutsAndOnRemovalTheirDefault() {
        val s = MMKVObservableSettings("listen")
        val got = mutableListOf<Any?>()
        // Two listeners per key, one with a default and one nullable, registered in key order; the
        // expected lists below follow this order.
        val listeners = listOf(
            s.addBooleanListener("b", false) { got += it }, s.addBooleanOrNullListener("b") { got += it },
            s.addIntListener("i", -1) { got += it }, s.addIntOrNullListener("i") { got += it },
            s.addLongListener("l", -2L) { got += it }, s.addLongOrNullListener("l") { got += it },
            s.addFloatListener("f", -1.5f) { got += it }, s.addFloatOrNullListener("f") { got += it },
            s.addDoubleListener("d", -2.5) { got += it }, s.addDoubleOrNullListener("d") { got += it },
            s.addStringListener("s", "none") { got += it }, s.addStringOrNullListener("s") { got += it },
        )
        s.putBoolean("b", true)
        s.putInt("i", 1)
        s.putLong("l", 2L)
        s.putFloat("f", 1.5f)
        s.putDouble("d", 2.5)
        s.putString("s", "v")
        // Each put calls both listeners on its key, in the order they were added.
        assertEquals(listOf<Any?>(true, true, 1, 1, 2L, 2L, 1.5f, 1.5f, 2.5, 2.5, "v", "v"), got)

        got.clear()
        for (key in listOf("b", "i", "l", "f", "d", "s")) s.remove(key)
        // On removal each defaulted listener receives its own default, and each nullable listener
        // receives null.
        assertEquals(listOf<Any?>(false, null, -1, null, -2L, null, -1.5f, null, -2.5, null, "none", null), got)

        got.clear()
        listeners.forEach { it.deactivate() }
        s.putInt("i", 3)
        s.remove("s")
        // After deactivate, neither a put nor a removal reaches any of the twelve callbacks.
        assertEquals(emptyList<Any?>(), got)
    }

    @Test
    fun aCallbackMayDeactivateItselfOrAddAListener() {
        val s = MMKVObservableSettings("change")
        val got = mutableListOf<String>()
        lateinit var once: SettingsListener
        // lateinit lets the callback refer to its own registration so that it can deactivate
        // itself.
        once = s.addIntListener("i", 0) { got += "once $it"; once.deactivate() }
        s.addIntListener("i", 0) { got += "adder $it"; if (it == 1) s.addIntListener("i", 0) { v -> got += "added $v" } }
        s.putInt("i", 1)
        s.remove("i")
        // The put reaches once and adder; the listener adder registers during that dispatch does
        // not hear that same put. The removal then reaches adder and the new listener, each with
        // default 0, but no longer reaches once.
        assertEquals(listOf("once 1", "adder 1", "adder 0", "added 0"), got)
    }

    @Test
    fun listenersHearOnlyTheirKeyOnThisInstanceAndNotClear() {
        val s = MMKVObservableSettings("scope")
        val got = mutableListOf<String?>()
        s.addStringOrNullListener("a") { got += it }
        s.putString("b", "other key")
        // Another instance with the same name writes "a", yet the listener on s does not fire, so
        // listeners hear only writes made through their own instance.
        MMKVObservableSettings("scope").putString("a", "other instance")
        // clear deletes keys without calling listeners.
        s.clear()
        assertEquals(emptyList<String?>(), got)
        s.putString("a", "x")
        assertEquals(listOf("x"), got)
    }
}

/*
 * Checks this module's JvmDeviceInfoProvider: brand, model, version and trimmed language come from
 * the system and the given values, and a blank language leaves out the "language" key and nothing
 * else.
 */
package com.norvitix.lib.kmp.openpanel

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Test

class JvmDeviceInfoProviderTest {
    @Test
    fun `device properties come from the system and the given providers`() {
        val provider = JvmDeviceInfoProvider("3.1", null, { "Model X" }, { " fr-FR " })
        val properties = provider.getDefaultProperties()
        val os = System.getProperty("os.name")
        assertEquals(if (os.contains("mac", true)) "Apple" else os, properties["__brand"])
        assertEquals("Model X", properties["__model"])
        assertEquals("3.1", properties["__version"])
        assertEquals("fr-FR", properties["language"])
        // This module's own copy, not 010's, which also adds platform.
        assertFalse("platform" in properties || "__buildNumber" in properties)
        // A blank language provider removes only "language", and every other property stays the
        // same.
        assertEquals(properties - "language", JvmDeviceInfoProvider("3.1", null, { "Model X" }, { " " }).getDefaultProperties())
    }
}

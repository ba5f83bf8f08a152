/*
 * Tests the OpenPanel client end to end over HTTP: each test starts a local OpenPanelServer,
 * points a CIO-backed client at its port, and queues events. flushSuspend uploads the queue, and
 * the test then inspects the JSON bodies and headers the server recorded. The cases cover how
 * event, global and device properties merge, how identify moves profile fields to the top level,
 * the exact wire form of alias and increment, send order, headers, and behaviour after close. The
 * last case calls createJvmDeviceInfoProvider directly with no server.
 */
package com.norvitix.lib.kmp.openpanel

import com.norvitix.lib.kmp.openpanel.storage.InMemoryOpenPanelEventStore
import io.ktor.client.engine.cio.CIO
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import stubs.openpanel.OpenPanelServer

class OpenPanelTest {
    /** Runs [block] against a fresh stand-in server and a client pointed at it; both end after. */
    private fun withPanel(
        configure: OpenPanelOptionsBuilder.() -> Unit = {},
        block: suspend (OpenPanel, OpenPanelServer) -> Unit,
    ) {
        // The server is given the secret the client is configured with below; the header check in
        // the flush test compares against it.
        val server = OpenPanelServer(clientSecret = "s3cret")
        val port = server.start()
        val engine = CIO.create()
        // The client id is padded with spaces, and the flush test expects the trimmed "client-1"
        // in the header.
        val panel = OpenPanel(" client-1 ") {
            apiUrl = "http://127.0.0.1:$port/"
            clientSecret = "s3cret"
            httpClientEngine = engine
            // configure runs last, so a test's options are applied on top of the URL, secret and
            // engine set above.
            configure()
        }
        // Teardown closes the panel before the engine it uses, then stops the server, and runs
        // even when an assertion fails.
        try {
            runBlocking { block(panel, server) }
        } finally {
            panel.close()
            engine.close()
            server.stop()
        }
    }

    /**
     * Each recorded request stores its JSON payload under "body", next to a "headers" object.
     */
    private fun OpenPanelServer.bodies(): List<JsonObject> = received.map { it["body"]!!.jsonObject }

    /**
     * Gives the primitive's text content, or null when the key is absent.
     */
    private fun JsonObject.str(key: String) = this[key]?.jsonPrimitive?.content

    @Test
    fun `track and screenView send merged properties`() = withPanel({
        // The global "__model" must override the device provider's own "__model", as checked
        // below.
        globalProperties = mapOf("plan" to "free", "__model" to "global-model")
        deviceInfoProvider = createJvmDeviceInfoProvider(appVersion = "2.0", languageProvider = { "de-DE" })
    }) { panel, server ->
        panel.setProfileId("u1")
        // The null-valued "gone" property is dropped from the payload, and the event's "plan"
        // overrides the global "free".
        panel.track("purchase", mapOf("plan" to "pro", "value" to 9.5, "gone" to null), groups = listOf("vip"))
        // A profileId in the screen view's properties replaces the one set by setProfileId for
        // that event only.
        panel.screenView("/home", title = "Home", properties = mapOf("profileId" to "u9"))
        // flushSuspend returns true once every queued event has been accepted.
        assertTrue(panel.flushSuspend())

        val (track, screen) = server.bodies()
        assertEquals("track", track.str("type"))
        val payload = track["payload"]!!.jsonObject
        assertEquals("purchase", payload.str("name"))
        assertEquals("u1", payload.str("profileId"))
        assertEquals("[\"vip\"]", payload["groups"].toString())
        val properties = payload["properties"]!!.jsonObject
        assertEquals("pro", properties.str("plan"))
        // Global properties override device properties, and event properties override globals.
        assertEquals("global-model", properties.str("__model"))
        assertEquals("2.0", properties.str("__version"))
        assertEquals("de-DE", properties.str("language"))
        assertEquals("9.5", properties.str("value"))
        assertFalse("gone" in properties)
        // The timestamp is written with a trailing Z, that is, in UTC.
        assertTrue(properties.str("__timestamp")!!.endsWith("Z"))

        val screenPayload = screen["payload"]!!.jsonObject
        assertEquals("screen_view", screenPayload.str("name"))
        assertEquals("u9", screenPayload.str("profileId"))
        assertEquals("/home", screenPayload["properties"]!!.jsonObject.str("__path"))
        assertEquals("Home", screenPayload["properties"]!!.jsonObject.str("__title"))
    }

    @Test
    fun `identify lifts name and email fields out of the properties`() = withPanel({
        globalProperties = mapOf("email" to "global@example.com", "plan" to "free")
    }) { panel, server ->
        panel.identify("u2", firstName = "Ann", properties = mapOf("credits" to 5, "firstName" to "Anna"))
        // Values given as traits are lifted the same way as properties.
        panel.identify("u3", traits = mapOf("lastName" to "Lee"))
        assertTrue(panel.flushSuspend())

        val (first, second) = server.bodies().map { it["payload"]!!.jsonObject }
        assertEquals("identify", server.bodies()[0].str("type"))
        assertEquals("u2", first.str("profileId"))
        assertEquals("Ann", first.str("firstName"))
        assertEquals("global@example.com", first.str("email"))
        // Exactly two keys remain, so every lifted field has been removed from properties.
        assertEquals(mapOf("plan" to "free", "credits" to "5"), first["properties"]!!.jsonObject.mapValues { it.value.jsonPrimitive.content })
        assertEquals("Lee", second.str("lastName"))
        assertFalse("lastName" in second["properties"]!!.jsonObject)
    }

    @Test
    fun `alias links an alias to a profile`() = withPanel { panel, server ->
        panel.alias("u2", "ann")
        assertTrue(panel.flushSuspend())
        assertEquals("""{"type":"alias","payload":{"profileId":"u2","alias":"ann"}}""", server.bodies().single().toString())
    }

    @Test
    fun `increment and decrement send the property and value`() = withPanel { panel, server ->
        panel.increment("u2", "credits")
        panel.decrement("u2", "credits", 10)
        assertTrue(panel.flushSuspend())
        assertEquals(
            listOf(
                """{"type":"increment","payload":{"profileId":"u2","property":"credits","value":1}}""",
                """{"type":"decrement","payload":{"profileId":"u2","property":"credits","value":10}}""",
            ),
            server.bodies().map { it.toString() },
        )
    }

    @Test
    fun `flush uploads queued events in order and close stops the client`() {
        // The store is created outside the panel so the test can check it is empty after the
        // uploads.
        val store = InMemoryOpenPanelEventStore()
        withPanel({
            eventStore = store
            userAgent = "demo/1.0"
            origin = "https://app.example"
            ip = "10.0.0.7"
        }) { panel, server ->
            panel.track("a")
            panel.track("b")
            // flush is not waited on, yet the later event still arrives after "a" and "b".
            panel.flush()
            panel.track("c")
            assertTrue(panel.flushSuspend())
            assertEquals(listOf("a", "b", "c"), server.bodies().map { it["payload"]!!.jsonObject.str("name") })
            assertEquals(0, store.count())

            val headers = server.received.first()["headers"]!!.jsonObject
            assertEquals("client-1", headers.str("openpanel-client-id"))
            assertEquals("s3cret", headers.str("openpanel-client-secret"))
            assertEquals("kotlin", headers.str("openpanel-sdk-name"))
            assertEquals("1.0.0", headers.str("openpanel-sdk-version"))
            assertEquals("demo/1.0", headers.str("user-agent"))
            assertEquals("https://app.example", headers.str("origin"))
            assertEquals("10.0.0.7", headers.str("x-client-ip"))

            // After close, track stores nothing and flushSuspend returns false.
            panel.close()
            panel.track("late")
            assertFalse(panel.flushSuspend())
            assertEquals(0, store.count())
        }
    }

    @Test
    fun `JVM device properties come from the system and the given providers`() {
        // A blank appVersion drops __version, and a throwing modelProvider falls back to
        // "<os.name>-<os.arch>". The language is trimmed before use.
        val properties = createJvmDeviceInfoProvider(
            appVersion = " ",
            buildNumber = "42",
            modelProvider = { error("no model") },
            languageProvider = { " fr-FR " },
        ).getDefaultProperties()
        val os = System.getProperty("os.name")
        assertEquals(if (os.contains("mac", true)) "Apple" else os, properties["__brand"])
        assertEquals("$os-${System.getProperty("os.arch")}", properties["__model"])
        assertTrue(properties["platform"] in setOf("macos", "windows", "linux", "desktop"))
        assertEquals("42", properties["__buildNumber"])
        assertEquals("fr-FR", properties["language"])
        assertFalse("__version" in properties)
    }
}

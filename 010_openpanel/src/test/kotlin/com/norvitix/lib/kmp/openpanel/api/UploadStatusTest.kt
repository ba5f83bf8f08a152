/*
 * Tests how an upload pass reacts to each kind of reply, using a Ktor MockEngine that reads the
 * event name from each request body, logs it in sent, and replies according to failures. Events
 * are stored before the client is built, so the sequence of requests is fixed by the test rather
 * than by timing. A 400 drops the event and the pass continues. A 401 keeps the event, ends the
 * pass and blocks unforced flushes until a forced one. Other statuses and network errors are tried
 * maxRetries times and then kept.
 */
package com.norvitix.lib.kmp.openpanel.api

import com.norvitix.lib.kmp.openpanel.OpenPanel
import com.norvitix.lib.kmp.openpanel.OpenPanelOptionsBuilder
import com.norvitix.lib.kmp.openpanel.storage.InMemoryOpenPanelEventStore
import io.ktor.client.engine.mock.MockEngine
import io.ktor.client.engine.mock.respond
import io.ktor.http.HttpStatusCode
import io.ktor.http.content.TextContent
import java.io.IOException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/**
 * The store is filled before the client starts, so every pass is started by one flush and the
 * requests each pass sends are fixed.
 */
class UploadStatusTest {
    private val store = InMemoryOpenPanelEventStore()
    private val sent = ArrayList<String>()

    /** Event names the mock fails, and how: an HTTP status, or 0 for a network error. */
    private val failures = HashMap<String, Int>()

    private fun panel(vararg names: String, configure: OpenPanelOptionsBuilder.() -> Unit = {}): OpenPanel {
        // Every event is stored before OpenPanel exists, with the same createdAt, so insertion
        // order alone sets the send order.
        runBlocking { names.forEach { store.insert("""{"type":"track","payload":{"name":"$it"}}""", 1L) } }
        val engine = MockEngine { request ->
            val name = Json.parseToJsonElement((request.body as TextContent).text)
                .jsonObject["payload"]!!.jsonObject["name"]!!.jsonPrimitive.content
            // The engine handler may run off the test thread, so writes to sent are synchronized.
            synchronized(sent) { sent.add(name) }
            when (val failure = failures[name]) {
                null -> respond("{}", HttpStatusCode.OK)
                // Throwing from the engine stands in for a connection failure rather than an HTTP
                // reply.
                0 -> throw IOException("connection reset")
                else -> respond("{}", HttpStatusCode.fromValue(failure))
            }
        }
        return OpenPanel("client-1") {
            httpClientEngine = engine
            eventStore = store
            configure()
        }
    }

    @Test
    fun `400 drops the event and the pass goes on`() = runBlocking {
        failures["bad"] = 400
        val panel = panel("bad", "good")
        // Dropping "bad" does not fail the flush, and both rows leave the store.
        assertTrue(panel.flushSuspend())
        assertEquals(listOf("bad", "good"), sent)
        assertEquals(0, store.count())
        panel.close()
    }

    @Test
    fun `401 keeps the event, stops the pass and holds unforced passes until a forced flush`() = runBlocking {
        failures["a"] = 401
        val panel = panel("a", "b")
        assertFalse(panel.flushSuspend())
        assertEquals(listOf("a"), sent)
        // Both rows stay, including "b", which was never attempted.
        assertEquals(2, store.count())

        val unforced = CompletableDeferred<Boolean>()
        // An unforced flush sent straight to storeChannel is answered false without any request
        // being made.
        panel.storeChannel.send(StoreCommand.Flush(force = false, ack = unforced))
        assertFalse(unforced.await())
        assertEquals(listOf("a"), sent)

        failures.clear()
        // flushSuspend is forced, so it resumes uploading from the oldest event; "a" is sent a
        // second time, then "b".
        assertTrue(panel.flushSuspend())
        assertEquals(listOf("a", "a", "b"), sent)
        assertEquals(0, store.count())
        panel.close()
    }

    @Test
    fun `other statuses and network errors are retried maxRetries times, then kept`() = runBlocking {
        for (failure in listOf(503, 0)) {
            sent.clear()
            failures["a"] = failure
            val panel = panel("a") {
                maxRetries = 3
                initialRetryDelayMs = 1
            }
            assertFalse(panel.flushSuspend())
            // maxRetries counts every attempt: three requests in all, with no extra one after the
            // last retry.
            assertEquals(listOf("a", "a", "a"), sent)
            assertEquals(1, store.count())
            panel.close()
            // The store is shared by both loop rounds, so the kept row is removed to leave only
            // the new "a" in the next round.
            store.deleteByIds(store.getOldest(10).map { it.id })
        }
    }
}

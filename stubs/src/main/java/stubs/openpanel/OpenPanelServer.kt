// Stand-in, not product code: a small OpenPanel ingest server for the analytics client
// (010_openpanel). It takes POST /track, one event per request; checks the client id (and the
// secret, when one is configured: 401 otherwise), the SDK headers and the fields each event type
// needs (400 otherwise); records each accepted request, headers and JSON body, in arrival order,
// in memory and, when a file is given, as JSON lines; and answers 200 with a small JSON body.
package stubs.openpanel

import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.cio.CIO
import io.ktor.server.engine.EmbeddedServer
import io.ktor.server.engine.embeddedServer
import io.ktor.server.request.receiveText
import io.ktor.server.response.respondText
import io.ktor.server.routing.post
import io.ktor.server.routing.routing
import java.io.File
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

/** Payload fields each event type must carry, non-blank. */
private val REQUIRED_FIELDS = mapOf(
    "track" to listOf("name"),
    "identify" to listOf("profileId"),
    "alias" to listOf("profileId", "alias"),
    "increment" to listOf("profileId", "property"),
    "decrement" to listOf("profileId", "property"),
)

class OpenPanelServer(
    private val clientSecret: String? = null,
    private val recordFile: File? = null,
) {
    private val records = ArrayList<JsonObject>()
    private var server: EmbeddedServer<*, *>? = null

    /** Accepted requests so far, each `{"headers": {...}, "body": {...}}`, in arrival order. */
    val received: List<JsonObject>
        get() = synchronized(records) { records.toList() }

    /** Starts on 127.0.0.1 and returns the bound port; port 0 takes a free one. */
    fun start(port: Int = 0): Int {
        val started = embeddedServer(CIO, port = port, host = "127.0.0.1") {
            routing { post("/track") { track(call) } }
        }.start(wait = false)
        server = started
        return runBlocking { started.engine.resolvedConnectors().first().port }
    }

    fun stop() {
        server?.stop(100, 1_000)
    }

    private suspend fun track(call: ApplicationCall) {
        val headers = call.request.headers
        if (headers["openpanel-client-id"].isNullOrBlank() ||
            (clientSecret != null && headers["openpanel-client-secret"] != clientSecret)
        ) {
            return call.reply(HttpStatusCode.Unauthorized, "unknown client or wrong secret")
        }
        val body = runCatching { Json.parseToJsonElement(call.receiveText()) as? JsonObject }.getOrNull()
        val problem = when {
            headers["openpanel-sdk-name"].isNullOrBlank() -> "missing openpanel-sdk-name"
            headers["openpanel-sdk-version"].isNullOrBlank() -> "missing openpanel-sdk-version"
            body == null -> "body is not a JSON object"
            else -> problemOf(body)
        }
        if (problem != null) return call.reply(HttpStatusCode.BadRequest, problem)

        val record = JsonObject(
            mapOf(
                "headers" to JsonObject(
                    headers.entries().associate { (name, values) ->
                        name.lowercase() to JsonPrimitive(values.joinToString(","))
                    }
                ),
                "body" to body!!,
            )
        )
        val count = synchronized(records) {
            records.add(record)
            recordFile?.appendText("$record\n")
            records.size
        }
        call.respondText("""{"received":$count}""", ContentType.Application.Json)
    }

    private fun problemOf(body: JsonObject): String? {
        val type = (body["type"] as? JsonPrimitive)?.contentOrNull
        val required = REQUIRED_FIELDS[type] ?: return "unknown type $type"
        val payload = body["payload"] as? JsonObject ?: return "missing payload"
        val missing = required.filter { (payload[it] as? JsonPrimitive)?.contentOrNull.isNullOrBlank() }
        return if (missing.isEmpty()) null else "missing ${missing.joinToString()}"
    }

    private suspend fun ApplicationCall.reply(status: HttpStatusCode, message: String) {
        respondText("""{"error":${JsonPrimitive(message)}}""", ContentType.Application.Json, status)
    }
}

/** Arguments: [port (default 0)] [record file] [client secret]. */
fun main(args: Array<String>) {
    val server = OpenPanelServer(clientSecret = args.getOrNull(2), recordFile = args.getOrNull(1)?.let(::File))
    val port = server.start(args.getOrNull(0)?.toInt() ?: 0)
    println("OpenPanel stand-in on http://127.0.0.1:$port (POST /track)")
    Thread.currentThread().join()
}

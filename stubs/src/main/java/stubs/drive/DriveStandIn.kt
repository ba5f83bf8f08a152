// Stand-in, not product code: one ktor-server-cio server that serves a local folder the way the
// cloud-drive HTTP APIs called by the drive services do. Each API lives under its real host as
// the first path segment (/<host>/<path>, what stubs.LocalHosts sends); AList, whose base URL is a
// setting, lives under /alist. Sign-in is plain: one configured token, one AList user.
// Start: main(<folder> [port] [token] [alistUser] [alistPassword]).
package stubs.drive

import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.cio.CIO
import io.ktor.server.engine.EmbeddedServer
import io.ktor.server.engine.embeddedServer
import io.ktor.server.request.receiveText
import io.ktor.server.response.respondText
import io.ktor.server.routing.routing
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import java.security.MessageDigest
import java.time.Instant

class DriveStandIn(
    root: Path,
    val token: String,
    val alistUser: String = "",
    val alistPassword: String = ""
) {
    val folder = ServedFolder(root)
    private var server: EmbeddedServer<*, *>? = null

    /** Starts on 127.0.0.1 (port 0 picks a free one) and returns the port. */
    fun start(port: Int = 0): Int {
        val s = embeddedServer(CIO, host = "127.0.0.1", port = port) {
            routing {
                dropboxRoutes(this@DriveStandIn)
                googleRoutes(this@DriveStandIn)
                x115Routes(this@DriveStandIn)
                baiduRoutes(this@DriveStandIn)
                aliDriveRoutes(this@DriveStandIn)
                alistRoutes(this@DriveStandIn)
                x123Routes(this@DriveStandIn)
            }
        }.start(wait = false)
        server = s
        return runBlocking { s.engine.resolvedConnectors().first().port }
    }

    fun stop() {
        server?.stop(0, 1000)
    }

    /** "<token_type> <token>" carrying the configured token. */
    fun authorized(header: String?) = header != null && header.substringAfter(' ') == token
}

internal suspend fun ApplicationCall.respondJson(body: JsonElement, status: HttpStatusCode = HttpStatusCode.OK) =
    respondText(body.toString(), ContentType.Application.Json, status)

internal suspend fun ApplicationCall.receiveJson(): JsonObject =
    receiveText().ifBlank { "{}" }.let { Json.parseToJsonElement(it).jsonObject }

internal fun isoTime(millis: Long): String = Instant.ofEpochMilli(millis).toString()

internal fun md5(bytes: ByteArray): String =
    MessageDigest.getInstance("MD5").digest(bytes).joinToString("") { "%02x".format(it) }

fun main(args: Array<String>) {
    require(args.isNotEmpty()) { "usage: <folder> [port] [token] [alistUser] [alistPassword]" }
    val standIn = DriveStandIn(
        Files.createDirectories(Paths.get(args[0])),
        args.getOrElse(2) { "token" },
        args.getOrElse(3) { "admin" },
        args.getOrElse(4) { "admin" }
    )
    val port = standIn.start(args.getOrNull(1)?.toInt() ?: 0)
    println("drive stand-in on http://127.0.0.1:$port serving ${args[0]}")
    Thread.currentThread().join()
}

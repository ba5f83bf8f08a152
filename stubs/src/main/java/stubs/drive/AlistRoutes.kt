// Stand-in, not product code: the AList server API (auth/login, me, fs list/search/get/form/mkdir)
// over the served folder, under /alist. Login checks the configured user and password and issues
// a random token; a request without an issued token gets HTTP 200 with {"code":401}.
package stubs.drive

import io.ktor.http.content.PartData
import io.ktor.http.content.forEachPart
import io.ktor.http.decodeURLPart
import io.ktor.server.application.ApplicationCall
import io.ktor.server.request.receiveMultipart
import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.put
import io.ktor.server.routing.route
import io.ktor.utils.io.readBuffer
import kotlinx.io.readByteArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import java.util.Collections
import java.util.UUID

internal fun Route.alistRoutes(standIn: DriveStandIn) {
    val folder = standIn.folder
    val tokens = Collections.synchronizedSet(HashSet<String>())

    fun reply(code: Int, message: String, data: JsonElement = JsonNull) = buildJsonObject {
        put("code", code)
        put("message", message)
        put("data", data)
    }

    // Items carry only name, size, is_dir, created and modified. AList's own entries also carry
    // fields such as sign, thumb and type, which are missing here.
    fun item(rel: String) = buildJsonObject {
        put("name", folder.name(rel))
        put("size", folder.size(rel))
        put("is_dir", folder.isDir(rel))
        put("created", isoTime(folder.created(rel)))
        put("modified", isoTime(folder.modified(rel)))
    }

    fun JsonObject.int(key: String, default: Int) = this[key]?.jsonPrimitive?.int ?: default

    fun <T> List<T>.page(body: JsonObject): List<T> {
        val perPage = body.int("per_page", 0)
        return if (perPage <= 0) this else drop((body.int("page", 1) - 1) * perPage).take(perPage)
    }

    suspend fun ApplicationCall.answer(block: suspend (ApplicationCall) -> JsonObject) {
        val signedIn = standIn.alistUser.isEmpty() || request.headers["Authorization"] in tokens
        respondJson(if (signedIn) block(this) else reply(401, "token is invalidated"))
    }

    route("/alist/api") {
        post("/auth/login") {
            val b = call.receiveJson()
            call.respondJson(
                if (b["username"]?.jsonPrimitive?.content == standIn.alistUser &&
                    b["password"]?.jsonPrimitive?.content == standIn.alistPassword
                ) {
                    val token = UUID.randomUUID().toString().also { tokens.add(it) }
                    reply(200, "success", buildJsonObject { put("token", token) })
                } else reply(400, "password is incorrect")
            )
        }
        get("/me") {
            call.answer {
                reply(200, "success", buildJsonObject { put("username", standIn.alistUser) })
            }
        }
        post("/fs/list") {
            call.answer { c ->
                val b = c.receiveJson()
                val children = folder.children(folder.relOf(b["path"]?.jsonPrimitive?.content ?: "/"))
                    ?: return@answer reply(500, "object not found")
                reply(200, "success", buildJsonObject {
                    put("content", buildJsonArray { children.page(b).forEach { add(item(it)) } })
                    put("total", children.size)
                })
            }
        }
        post("/fs/search") {
            call.answer { c ->
                val b = c.receiveJson()
                val keywords = b["keywords"]?.jsonPrimitive?.content.orEmpty()
                val scope = b.int("scope", 0)
                // This searches by walking the folder on each request, so new files are found at
                // once. AList answers searches only from its search index, which has to be built
                // first.
                val hits = folder.walk(folder.relOf(b["parent"]?.jsonPrimitive?.content ?: "/")).filter {
                    folder.name(it).contains(keywords, ignoreCase = true) &&
                        (scope == 0 || (scope == 1) == folder.isDir(it))
                }
                reply(200, "success", buildJsonObject {
                    put("content", buildJsonArray {
                        hits.page(b).forEach {
                            add(buildJsonObject {
                                put("parent", "/" + folder.parent(it))
                                put("name", folder.name(it))
                                put("is_dir", folder.isDir(it))
                                put("size", folder.size(it))
                            })
                        }
                    })
                    put("total", hits.size)
                })
            }
        }
        post("/fs/get") {
            call.answer { c ->
                val rel = folder.relOf(c.receiveJson()["path"]?.jsonPrimitive?.content ?: "/")
                if (folder.exists(rel)) reply(200, "success", item(rel)) else reply(500, "object not found")
            }
        }
        post("/fs/mkdir") {
            call.answer { c ->
                val rel = folder.relOf(c.receiveJson()["path"]?.jsonPrimitive?.content.orEmpty())
                if (rel.isEmpty() || (folder.exists(rel) && !folder.isDir(rel))) {
                    reply(500, "file exists")
                } else {
                    folder.mkdirs(rel)
                    reply(200, "success")
                }
            }
        }
        put("/fs/form") {
            call.answer { c ->
                val target = c.request.headers["File-Path"]?.let { runCatching { it.decodeURLPart() }.getOrDefault(it) }
                var bytes: ByteArray? = null
                c.receiveMultipart().forEachPart { part ->
                    if (part is PartData.FileItem && part.name == "file") bytes = part.provider().readBuffer().readByteArray()
                    part.release()
                }
                val body = bytes
                if (target.isNullOrEmpty() || body == null) return@answer reply(400, "File-Path and file are required")
                folder.write(folder.relOf(target), body)
                reply(200, "success")
            }
        }
    }
}

// Stand-in, not product code: the Dropbox API v2 file endpoints (api.dropboxapi.com list_folder
// and /continue, search_v2 and /continue_v2, get_metadata, create_folder_v2; content.dropboxapi.com
// upload) over the served folder. Ids are "id:<n>" of the folder's ids; cursors carry the next
// offset. A wrong token gets 401, a missing path 409 path/not_found, a taken one 409 path/conflict.
package stubs.drive

import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.request.receive
import io.ktor.server.routing.Route
import io.ktor.server.routing.post
import io.ktor.server.routing.route
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

internal fun Route.dropboxRoutes(standIn: DriveStandIn) {
    val folder = standIn.folder

    fun item(rel: String) = buildJsonObject {
        put(".tag", if (folder.isDir(rel)) "folder" else "file")
        put("name", folder.name(rel))
        put("id", "id:${folder.id(rel)}")
        put("path_lower", "/${rel.lowercase()}")
        put("path_display", "/$rel")
        // File entries carry no rev or server_modified, which Dropbox always includes in file
        // metadata.
        if (!folder.isDir(rel)) {
            put("size", folder.size(rel))
            put("client_modified", isoTime(folder.modified(rel) / 1000 * 1000))
        }
    }

    fun failure(status: HttpStatusCode, summary: String) =
        status to buildJsonObject { put("error_summary", summary) }

    /** The relative path of a Dropbox path ("" is the root) or "id:<n>", if it exists. */
    fun resolve(path: String?): String? {
        val rel = if (path != null && path.startsWith("id:")) path.removePrefix("id:").toLongOrNull()?.let { folder.rel(it) }
        else path?.let { folder.relOf(it) }
        return rel?.takeIf { folder.exists(it) }
    }

    fun JsonObject.string(key: String) = this[key]?.jsonPrimitive?.content

    /** One page of a listing; the cursor is "<next offset>:<limit>:<folder>". */
    fun listPage(rel: String, start: Int, limit: Int): Pair<HttpStatusCode, JsonObject> {
        val children = folder.children(rel) ?: return failure(HttpStatusCode.Conflict, "path/not_folder/")
        return HttpStatusCode.OK to buildJsonObject {
            put("entries", buildJsonArray { children.drop(start).take(limit).forEach { add(item(it)) } })
            put("cursor", "${start + limit}:$limit:$rel")
            put("has_more", start + limit < children.size)
        }
    }

    /** One page of name matches; the cursor is "<next offset>:<max>:<folders only>:<folder>:<query>". */
    fun searchPage(rel: String, query: String, foldersOnly: Boolean, start: Int, max: Int) = buildJsonObject {
        val hits = folder.walk(rel).filter { folder.name(it).contains(query, true) && (!foldersOnly || folder.isDir(it)) }
        put("matches", buildJsonArray {
            hits.drop(start).take(max).forEach {
                add(buildJsonObject {
                    put("match_type", buildJsonObject { put(".tag", "filename") })
                    put("metadata", buildJsonObject {
                        put(".tag", "metadata")
                        put("metadata", item(it))
                    })
                })
            }
        })
        put("has_more", start + max < hits.size)
        put("cursor", "${start + max}:$max:$foldersOnly:$rel:$query")
    }

    suspend fun ApplicationCall.answer(reply: suspend () -> Pair<HttpStatusCode, JsonObject>) {
        val (status, body) = if (!standIn.authorized(request.headers["Authorization"])) {
            failure(HttpStatusCode.Unauthorized, "invalid_access_token/")
        } else reply()
        respondJson(body, status)
    }

    route("/api.dropboxapi.com/2/files") {
        // Only the direct children are listed and recursive and the other options are ignored,
        // whereas Dropbox with recursive true lists every entry below the path.
        post("/list_folder") {
            call.answer {
                val b = call.receiveJson()
                val rel = resolve(b.string("path")) ?: return@answer failure(HttpStatusCode.Conflict, "path/not_found/")
                listPage(rel, 0, b.string("limit")?.toInt() ?: 2000)
            }
        }
        post("/list_folder/continue") {
            call.answer {
                val cursor = call.receiveJson().string("cursor").orEmpty().split(":", limit = 3)
                val start = cursor[0].toIntOrNull() ?: return@answer failure(HttpStatusCode.Conflict, "reset/")
                listPage(cursor[2], start, cursor[1].toInt())
            }
        }
        post("/search_v2") {
            call.answer {
                val b = call.receiveJson()
                val options = b["options"]?.jsonObject ?: JsonObject(emptyMap())
                val rel = resolve(options.string("path")) ?: return@answer failure(HttpStatusCode.Conflict, "path/not_found/")
                val foldersOnly = options["file_categories"]?.jsonArray.orEmpty()
                    .any { it.jsonObject.string(".tag") == "folder" }
                HttpStatusCode.OK to searchPage(rel, b.string("query").orEmpty(), foldersOnly, 0, options.string("max_results")?.toInt() ?: 100)
            }
        }
        post("/search/continue_v2") {
            call.answer {
                val cursor = call.receiveJson().string("cursor").orEmpty().split(":", limit = 5)
                val start = cursor[0].toIntOrNull() ?: return@answer failure(HttpStatusCode.Conflict, "reset/")
                HttpStatusCode.OK to searchPage(cursor[3], cursor[4], cursor[2].toBoolean(), start, cursor[1].toInt())
            }
        }
        post("/get_metadata") {
            call.answer {
                val rel = resolve(call.receiveJson().string("path"))?.takeIf { it.isNotEmpty() }
                    ?: return@answer failure(HttpStatusCode.Conflict, "path/not_found/")
                HttpStatusCode.OK to item(rel)
            }
        }
        post("/create_folder_v2") {
            call.answer {
                val rel = folder.relOf(call.receiveJson().string("path").orEmpty())
                // autorename is ignored, and a taken path gives the folder conflict even when a
                // file holds it, whereas Dropbox renames when autorename is true and reports
                // path/conflict/file when a file is in the way.
                if (folder.exists(rel)) return@answer failure(HttpStatusCode.Conflict, "path/conflict/folder/")
                folder.mkdirs(rel)
                HttpStatusCode.OK to buildJsonObject { put("metadata", item(rel)) }
            }
        }
    }

    post("/content.dropboxapi.com/2/files/upload") {
        call.answer {
            val arg = Json.parseToJsonElement(call.request.headers["Dropbox-API-Arg"].orEmpty()).jsonObject
            val rel = folder.relOf(arg.string("path").orEmpty())
            val bytes = call.receive<ByteArray>()
            // mode and autorename are ignored and an existing file is overwritten, whereas
            // Dropbox's default mode add with autorename false reports a conflict for a file with
            // other content.
            if (folder.isDir(rel)) return@answer failure(HttpStatusCode.Conflict, "path/conflict/folder/")
            folder.write(rel, bytes)
            HttpStatusCode.OK to item(rel)
        }
    }
}

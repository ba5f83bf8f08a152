// Stand-in, not product code: the Google Drive v3 files API (www.googleapis.com drive/v3/files:
// get one file, list with a q filter and page tokens, create a folder; upload/drive/v3/files with a
// multipart/related body) over the served folder. Ids are the folder's ids, "root" naming its top;
// a name taken in the parent is kept beside as "name (n)". A wrong token gets 401, an unknown id or
// parent 404, a q this stand-in cannot read 400.
package stubs.drive

import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.request.contentType
import io.ktor.server.request.receive
import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.route
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import java.nio.file.Files

private const val FOLDER_TYPE = "application/vnd.google-apps.folder"

/** One q term: `'<id>' in parents`, or `name|mimeType|trashed =|contains '<text>'|true|false`. */
private val queryTerm = Regex(
    """\s*(?:and\s+)?(?:'((?:[^'\\]|\\.)*)'\s+in\s+parents|(name|mimeType|trashed)\s+(=|contains)\s+(?:'((?:[^'\\]|\\.)*)'|(true|false)))\s*"""
)

internal fun Route.googleRoutes(standIn: DriveStandIn) {
    val folder = standIn.folder

    fun mimeType(rel: String) =
        if (folder.isDir(rel)) FOLDER_TYPE else Files.probeContentType(folder.file(rel)) ?: "application/octet-stream"

    // Every field is always returned and a fields parameter is ignored, whereas Drive v3 returns
    // only kind, id, name and mimeType by default, and otherwise what fields asks for.
    fun file(rel: String) = buildJsonObject {
        put("kind", "drive#file")
        put("id", folder.id(rel).toString())
        put("name", if (rel.isEmpty()) "My Drive" else folder.name(rel))
        put("mimeType", mimeType(rel))
        if (rel.isNotEmpty()) put("parents", buildJsonArray { add(folder.id(folder.parent(rel)).toString()) })
        put("createdTime", isoTime(folder.created(rel)))
        put("modifiedTime", isoTime(folder.modified(rel)))
        if (!folder.isDir(rel)) put("size", folder.size(rel).toString())
    }

    fun failure(status: HttpStatusCode, message: String) = status to buildJsonObject {
        put("error", buildJsonObject {
            put("code", status.value)
            put("message", message)
        })
    }

    fun resolve(id: String?): String? =
        (if (id == "root") "" else id?.toLongOrNull()?.let { folder.rel(it) })?.takeIf { folder.exists(it) }

    /** The entries q selects, or null when a term is not one this stand-in reads. */
    fun select(q: String): List<String>? {
        val tests = mutableListOf<(String) -> Boolean>()
        var at = 0
        while (at < q.length) {
            // Only and-joined terms of the forms above are read, so or, not, != and other fields
            // give null and a 400 here, while Drive accepts them.
            val m = queryTerm.matchAt(q, at) ?: return null
            val (parentId, field, op, text, flag) = m.destructured.toList().map { it.replace(Regex("""\\(.)"""), "$1") }
            tests.add(when {
                m.groups[1] != null -> resolve(parentId).let { parent -> { rel -> folder.parent(rel) == parent } }
                field == "trashed" -> { _ -> flag == "false" }
                field == "name" && op == "contains" -> { rel -> folder.name(rel).contains(text, true) }
                field == "name" -> { rel -> folder.name(rel) == text }
                op == "=" -> { rel -> mimeType(rel) == text }
                else -> return null
            })
            at = m.range.last + 1
        }
        return folder.walk().filter { rel -> tests.all { it(rel) } }.sortedBy { folder.name(it) }
    }

    suspend fun ApplicationCall.answer(reply: suspend () -> Pair<HttpStatusCode, JsonObject>) {
        val (status, body) = if (!standIn.authorized(request.headers["Authorization"])) {
            failure(HttpStatusCode.Unauthorized, "Invalid Credentials")
        } else reply()
        respondJson(body, status)
    }

    /** Makes name in the parent the metadata names (root if none): a folder, or a file of bytes. */
    fun create(metadata: JsonObject, bytes: ByteArray?): Pair<HttpStatusCode, JsonObject> {
        val parentId = metadata["parents"]?.jsonArray?.firstOrNull()?.jsonPrimitive?.content ?: "root"
        val parent = resolve(parentId) ?: return failure(HttpStatusCode.NotFound, "File not found: $parentId")
        val name = metadata["name"]?.jsonPrimitive?.content?.takeIf { it.isNotBlank() }
            ?: return failure(HttpStatusCode.BadRequest, "name is required")
        // A taken name gets a " (n)" suffix here, while Drive keeps several files of the same name
        // in one parent.
        val rel = folder.child(parent, folder.freeName(parent, name))
        if (bytes == null && metadata["mimeType"]?.jsonPrimitive?.content == FOLDER_TYPE) folder.mkdirs(rel)
        else folder.write(rel, bytes ?: ByteArray(0))
        return HttpStatusCode.OK to file(rel)
    }

    route("/www.googleapis.com/drive/v3/files") {
        get {
            call.answer {
                val found = select(call.request.queryParameters["q"].orEmpty())
                    ?: return@answer failure(HttpStatusCode.BadRequest, "Invalid Value")
                val start = call.request.queryParameters["pageToken"]?.toIntOrNull() ?: 0
                val size = call.request.queryParameters["pageSize"]?.toIntOrNull() ?: 100
                HttpStatusCode.OK to buildJsonObject {
                    put("kind", "drive#fileList")
                    if (start + size < found.size) put("nextPageToken", (start + size).toString())
                    put("files", buildJsonArray { found.drop(start).take(size).forEach { add(file(it)) } })
                }
            }
        }
        get("/{id}") {
            call.answer {
                val rel = resolve(call.parameters["id"]) ?: return@answer failure(HttpStatusCode.NotFound, "File not found")
                HttpStatusCode.OK to file(rel)
            }
        }
        post {
            call.answer { create(call.receiveJson(), null) }
        }
    }

    post("/www.googleapis.com/upload/drive/v3/files") {
        call.answer {
            val type = call.request.contentType()
            val boundary = type.parameter("boundary")
            // Only multipart uploads are taken here, and media or resumable uploads get a 400,
            // while Drive accepts both.
            if (call.request.queryParameters["uploadType"] != "multipart" ||
                !type.match(ContentType("multipart", "related")) || boundary == null
            ) return@answer failure(HttpStatusCode.BadRequest, "multipart/related upload expected")
            // Parts as text, one char per byte: metadata JSON first, then the media.
            val parts = String(call.receive<ByteArray>(), Charsets.ISO_8859_1).split("--$boundary")
                .drop(1).takeWhile { !it.startsWith("--") }
                .map { it.substringAfter("\r\n\r\n").removeSuffix("\r\n").toByteArray(Charsets.ISO_8859_1) }
            if (parts.size != 2) return@answer failure(HttpStatusCode.BadRequest, "metadata and media parts expected")
            create(Json.parseToJsonElement(parts[0].decodeToString()).jsonObject, parts[1])
        }
    }
}

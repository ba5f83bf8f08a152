// Stand-in, not product code: the 123 cloud open API (open-api.123pan.com file list, upload
// create and upload_complete, mkdir, and the slice upload on the upload servers that create names)
// over the served folder. File ids are the folder's ids, 0 the root; listings go by id after
// lastFileId, -1 marking the end. Every call needs "Authorization: <type> <token>" and
// "Platform: open_platform", else code 401. Create reuses held bytes of the same MD5 and size;
// otherwise it opens a pre-upload with 64 KiB slices and two upload servers, this server under
// /upload-a and /upload-b. Each slice must match its MD5, the joined file its MD5 and size.
package stubs.drive

import io.ktor.http.content.PartData
import io.ktor.http.content.forEachPart
import io.ktor.server.application.ApplicationCall
import io.ktor.server.request.receiveMultipart
import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.route
import io.ktor.utils.io.readBuffer
import kotlinx.io.readByteArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject
import java.nio.file.Files
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

private const val X123_SLICE_SIZE = 64 * 1024L

private class X123Upload(val parent: String, val name: String, val etag: String, val size: Long) {
    val slices = ConcurrentHashMap<Int, ByteArray>()
}

internal fun Route.x123Routes(standIn: DriveStandIn) {
    val folder = standIn.folder
    val uploads = ConcurrentHashMap<String, X123Upload>()
    val times = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss").withZone(ZoneId.systemDefault())

    fun reply(code: Int, message: String) = buildJsonObject {
        put("code", code)
        put("message", message)
    }

    fun ok(data: JsonObjectBuilder.() -> Unit) = buildJsonObject {
        put("code", 0)
        put("message", "ok")
        putJsonObject("data", data)
    }

    fun JsonObject.text(key: String) = this[key]?.jsonPrimitive?.contentOrNull
    fun JsonObject.number(key: String) = this[key]?.jsonPrimitive?.longOrNull

    /** The relative path of a folder id, or null. */
    fun dir(id: Long?) = id?.let { folder.rel(it) }?.takeIf { folder.isDir(it) }

    fun bytes(rel: String): ByteArray = Files.readAllBytes(folder.file(rel))

    fun item(rel: String) = buildJsonObject {
        put("fileId", folder.id(rel))
        put("filename", folder.name(rel))
        put("type", if (folder.isDir(rel)) 1 else 0)
        put("size", folder.size(rel))
        put("createAt", times.format(Instant.ofEpochMilli(folder.created(rel))))
        put("updateAt", times.format(Instant.ofEpochMilli(folder.modified(rel))))
        // Every item here reports trashed as 0, because the served folder has no recycle bin; the
        // real 123 v2 file list can also return items that sit in the recycle bin, with trashed
        // set to 1.
        put("trashed", 0)
    }

    fun addFile(parent: String, name: String, bytes: ByteArray): Long {
        val rel = folder.child(parent, folder.freeName(parent, name))
        folder.write(rel, bytes)
        return folder.id(rel)
    }

    suspend fun ApplicationCall.answer(reply: suspend ApplicationCall.() -> JsonObject) = respondJson(
        if (standIn.authorized(request.headers["Authorization"]) && request.headers["Platform"] == "open_platform") reply()
        else reply(401, "invalid access token or platform")
    )

    route("/open-api.123pan.com") {
        get("/api/v2/file/list") {
            call.answer {
                val q = request.queryParameters
                val rel = dir(q["parentFileId"]?.toLongOrNull()) ?: return@answer reply(1, "no such folder")
                val after = q["lastFileId"]?.toLongOrNull() ?: -1L
                val limit = q["limit"]?.toIntOrNull() ?: 100
                val rest = folder.children(rel)!!.map { it to folder.id(it) }.sortedBy { it.second }
                    .filter { it.second > after }
                val page = rest.take(limit)
                ok {
                    put("lastFileId", if (rest.size > limit) page.last().second else -1L)
                    put("fileList", buildJsonArray { page.forEach { add(item(it.first)) } })
                }
            }
        }
        post("/upload/v2/file/create") {
            call.answer {
                val b = receiveJson()
                val parent = dir(b.number("parentFileID")) ?: return@answer reply(1, "no such folder")
                val name = b.text("filename")?.takeIf { it.isNotBlank() } ?: return@answer reply(1, "filename missing")
                val etag = b.text("etag").orEmpty()
                val size = b.number("size") ?: -1L
                val held = folder.walk().firstOrNull { !folder.isDir(it) && folder.size(it) == size && md5(bytes(it)) == etag }
                if (held != null) ok {
                    put("reuse", true)
                    put("fileID", addFile(parent, name, bytes(held)))
                    put("preuploadID", "")
                    putJsonArray("servers") {}
                } else ok {
                    val id = UUID.randomUUID().toString()
                    uploads[id] = X123Upload(parent, name, etag, size)
                    val base = "http://127.0.0.1:${request.local.localPort}"
                    put("reuse", false)
                    put("preuploadID", id)
                    putJsonArray("servers") {
                        add("$base/upload-a")
                        add("$base/upload-b")
                    }
                    put("sliceSize", X123_SLICE_SIZE)
                }
            }
        }
        post("/upload/v2/file/upload_complete") {
            call.answer {
                val id = receiveJson().text("preuploadID")
                val upload = uploads[id] ?: return@answer reply(1, "unknown preuploadID")
                val bytes = upload.slices.toSortedMap().values.fold(ByteArray(0)) { all, slice -> all + slice }
                if (bytes.size.toLong() != upload.size || md5(bytes) != upload.etag) {
                    reply(2, "joined slices do not match the etag or size")
                } else {
                    uploads.remove(id)
                    ok {
                        put("completed", true)
                        put("fileID", addFile(upload.parent, upload.name, bytes))
                    }
                }
            }
        }
        post("/upload/v1/file/mkdir") {
            call.answer {
                val b = receiveJson()
                val parent = dir(b.number("parentID")) ?: return@answer reply(1, "no such folder")
                val name = b.text("name").orEmpty()
                val rel = folder.child(parent, name)
                if (name.isBlank() || folder.exists(rel)) reply(1, "name exists or is empty")
                else ok {
                    folder.mkdirs(rel)
                    put("dirID", folder.id(rel))
                }
            }
        }
    }

    for (server in listOf("upload-a", "upload-b")) {
        post("/$server/upload/v2/file/slice") {
            val fields = HashMap<String, String>()
            var slice: ByteArray? = null
            call.receiveMultipart().forEachPart { part ->
                when (part) {
                    is PartData.FormItem -> fields[part.name.orEmpty()] = part.value
                    is PartData.FileItem -> if (part.name == "slice") slice = part.provider().readBuffer().readByteArray()
                    else -> {}
                }
                part.release()
            }
            call.answer {
                val upload = uploads[fields["preuploadID"]]
                val bytes = slice
                val sliceNo = fields["sliceNo"]?.toIntOrNull()
                if (upload == null || bytes == null || sliceNo == null || sliceNo < 1) {
                    reply(1, "unknown preuploadID or slice")
                } else if (md5(bytes) != fields["sliceMD5"]) {
                    reply(2, "slice MD5 does not match")
                } else {
                    upload.slices[sliceNo] = bytes
                    reply(0, "ok")
                }
            }
        }
    }
}

// Stand-in, not product code: the Baidu drive file API (pan.baidu.com list, search, filemetas,
// precreate, create; d.pcs.baidu.com superfile2) over the served folder. fs_ids are the folder's
// ids; the token goes in the access_token query or form field, a wrong one gets errno -6.
package stubs.drive

import io.ktor.http.Parameters
import io.ktor.http.content.PartData
import io.ktor.http.content.forEachPart
import io.ktor.server.application.ApplicationCall
import io.ktor.server.request.receiveMultipart
import io.ktor.server.request.receiveParameters
import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.utils.io.readBuffer
import kotlinx.io.readByteArray
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long
import kotlinx.serialization.json.put
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

private class BaiduUpload(val path: String, val size: Long, val md5: String) {
    var bytes: ByteArray? = null
}

internal fun Route.baiduRoutes(standIn: DriveStandIn) {
    val folder = standIn.folder
    val uploads = ConcurrentHashMap<String, BaiduUpload>()

    fun item(rel: String) = buildJsonObject {
        put("fs_id", folder.id(rel))
        put("path", "/$rel")
        put("server_filename", folder.name(rel))
        put("size", folder.size(rel))
        put("isdir", if (folder.isDir(rel)) 1 else 0)
        put("server_ctime", folder.created(rel) / 1000)
        put("server_mtime", folder.modified(rel) / 1000)
    }

    fun errno(code: Int, message: String? = null) = buildJsonObject {
        put("errno", code)
        if (message != null) put("errmsg", message)
    }

    suspend fun ApplicationCall.answer(form: Parameters?, reply: (Parameters) -> JsonObject) {
        val params = if (form == null) request.queryParameters
        else Parameters.build { appendAll(request.queryParameters); appendAll(form) }
        respondJson(if (params["access_token"] != standIn.token) errno(-6, "invalid access_token") else reply(params))
    }

    get("/pan.baidu.com/rest/2.0/xpan/file") {
        call.answer(null) { q ->
            when (q["method"]) {
                "list" -> {
                    val children = folder.children(folder.relOf(q["dir"] ?: "/"))
                        ?: return@answer errno(-9, "no such folder")
                    val kept = children.filter { q["folder"] != "1" || folder.isDir(it) }
                    val start = q["start"]?.toInt() ?: 0
                    val limit = q["limit"]?.toInt() ?: 1000
                    buildJsonObject {
                        put("errno", 0)
                        put("list", buildJsonArray { kept.drop(start).take(limit).forEach { add(item(it)) } })
                    }
                }
                "search" -> {
                    val key = q["key"].orEmpty()
                    val hits = folder.walk(folder.relOf(q["dir"] ?: "/")).filter { folder.name(it).contains(key) }
                    val num = q["num"]?.toInt() ?: 500
                    val from = ((q["page"]?.toInt() ?: 1) - 1) * num
                    buildJsonObject {
                        put("errno", 0)
                        put("list", buildJsonArray { hits.drop(from).take(num).forEach { add(item(it)) } })
                        put("has_more", if (hits.size > from + num) 1 else 0)
                    }
                }
                else -> errno(2, "unknown method")
            }
        }
    }

    get("/pan.baidu.com/rest/2.0/xpan/multimedia") {
        // Every call to this path is answered as filemetas, whatever the method query says, while
        // Baidu serves filemetas here only with method=filemetas.
        call.answer(null) { q ->
            val ids = Json.parseToJsonElement(q["fsids"] ?: "[]").jsonArray.map { it.jsonPrimitive.long }
            val found = ids.mapNotNull { folder.rel(it) }.filter { it.isNotEmpty() && folder.exists(it) }
            if (found.size < ids.size) errno(-9, "file does not exist")
            else buildJsonObject {
                put("errno", 0)
                put("list", buildJsonArray { found.forEach { add(item(it)) } })
            }
        }
    }

    post("/pan.baidu.com/rest/2.0/xpan/file") {
        call.answer(call.receiveParameters()) { f ->
            val blocks = Json.parseToJsonElement(f["block_list"] ?: "[]").jsonArray.map { it.jsonPrimitive.content }
            val path = f["path"] ?: return@answer errno(2, "path missing")
            when (f["method"]) {
                "precreate" -> {
                    val id = UUID.randomUUID().toString()
                    // Only a single block md5 is recorded. A block_list with several entries
                    // leaves it empty, so create then fails with errno 10, and superfile2 below
                    // takes only partseq 0. Baidu splits larger files into several blocks, each
                    // uploaded with its own partseq.
                    uploads[id] = BaiduUpload(path, f["size"]?.toLong() ?: -1, blocks.singleOrNull().orEmpty())
                    // The answer holds only uploadid. Baidu's precreate also returns return_type
                    // and the block_list of blocks still to send.
                    buildJsonObject {
                        put("errno", 0)
                        put("uploadid", id)
                    }
                }
                "create" -> {
                    val upload = uploads[f["uploadid"]]
                    val bytes = upload?.bytes
                    if (upload == null || bytes == null || upload.path != path) {
                        errno(2, "unknown upload")
                    } else if (md5(bytes) != upload.md5 || bytes.size.toLong() != upload.size ||
                        f["size"]?.toLong() != upload.size || blocks != listOf(upload.md5)) {
                        errno(10, "block_list or size does not match the uploaded part")
                    } else {
                        uploads.remove(f["uploadid"])
                        val rel = folder.relOf(path)
                        folder.write(rel, bytes)
                        buildJsonObject {
                            put("errno", 0)
                            item(rel).forEach { (k, v) -> put(k, v) }
                        }
                    }
                }
                else -> errno(2, "unknown method")
            }
        }
    }

    post("/d.pcs.baidu.com/rest/2.0/pcs/superfile2") {
        var bytes: ByteArray? = null
        call.receiveMultipart().forEachPart { part ->
            if (part is PartData.FileItem && part.name == "file") bytes = part.provider().readBuffer().readByteArray()
            part.release()
        }
        call.answer(null) { q ->
            val upload = uploads[q["uploadid"]]
            val part = bytes
            if (upload == null || part == null || q["partseq"] != "0" || upload.path != q["path"]) {
                errno(2, "unknown upload or part")
            } else {
                upload.bytes = part
                buildJsonObject { put("md5", md5(part)) }
            }
        }
    }
}

// Stand-in, not product code: the AliDrive open API (openapi.aliyundrive.com getDriveInfo,
// openFile list/create/complete, plus the upload URL it hands out) over the served folder. The
// resource drive is the folder itself, the backup drive its "backup" subfolder; file ids are the
// folder's ids, "root" is a drive's top. A wrong token gets 401.
package stubs.drive

import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.request.receive
import io.ktor.server.routing.Route
import io.ktor.server.routing.post
import io.ktor.server.routing.put
import io.ktor.server.routing.route
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

private class AliUpload(val driveId: String, val rel: String) {
    var bytes: ByteArray? = null
}

internal fun Route.aliDriveRoutes(standIn: DriveStandIn) {
    val folder = standIn.folder
    val drives = mapOf("resource" to "", "backup" to "backup")
    val uploads = ConcurrentHashMap<String, AliUpload>()

    fun error(status: HttpStatusCode, code: String) = status to buildJsonObject {
        put("code", code)
        put("message", code)
    }

    fun item(driveId: String, rel: String) = buildJsonObject {
        val parent = folder.parent(rel)
        put("drive_id", driveId)
        put("file_id", folder.id(rel).toString())
        put("parent_file_id", if (parent == drives[driveId]) "root" else folder.id(parent).toString())
        put("name", folder.name(rel))
        put("type", if (folder.isDir(rel)) "folder" else "file")
        if (!folder.isDir(rel)) put("size", folder.size(rel))
        put("created_at", isoTime(folder.created(rel)))
        put("updated_at", isoTime(folder.modified(rel)))
    }

    /** The folder's relative path of a file id within a drive, or null. */
    fun resolve(driveId: String, fileId: String?): String? {
        val top = drives[driveId] ?: return null
        folder.mkdirs(top)
        if (fileId == "root") return top
        // File ids here are the served folder's numeric ids, so any id other than "root" that is
        // not a number gives NotFound.File; AliDrive's own file ids are not plain numbers.
        val rel = fileId?.toLongOrNull()?.let { folder.rel(it) } ?: return null
        return rel.takeIf { folder.exists(it) && (top.isEmpty() || it.startsWith("$top/")) }
    }

    suspend fun ApplicationCall.answer(reply: (JsonObject) -> Pair<HttpStatusCode, JsonObject>) {
        val (status, body) = if (!standIn.authorized(request.headers["Authorization"])) {
            error(HttpStatusCode.Unauthorized, "AccessTokenInvalid")
        } else reply(receiveJson())
        respondJson(body, status)
    }

    route("/openapi.aliyundrive.com/adrive/v1.0") {
        post("/user/getDriveInfo") {
            call.answer {
                HttpStatusCode.OK to buildJsonObject {
                    put("default_drive_id", "resource")
                    put("resource_drive_id", "resource")
                    put("backup_drive_id", "backup")
                }
            }
        }
        post("/openFile/list") {
            call.answer { b ->
                val driveId = b["drive_id"]?.jsonPrimitive?.content.orEmpty()
                val rel = resolve(driveId, b["parent_file_id"]?.jsonPrimitive?.content)
                    ?: return@answer error(HttpStatusCode.NotFound, "NotFound.File")
                val folderOnly = b["type"]?.jsonPrimitive?.content == "folder"
                val kept = folder.children(rel).orEmpty().filter { !folderOnly || folder.isDir(it) }
                // The marker is read as a plain start index, and next_marker is the next index as
                // text, so a marker that is not a number restarts at 0. AliDrive's markers are
                // opaque strings.
                val start = b["marker"]?.jsonPrimitive?.content?.toIntOrNull() ?: 0
                val end = start + (b["limit"]?.jsonPrimitive?.content?.toInt() ?: 50)
                HttpStatusCode.OK to buildJsonObject {
                    put("items", buildJsonArray { kept.drop(start).take(end - start).forEach { add(item(driveId, it)) } })
                    put("next_marker", if (end < kept.size) end.toString() else "")
                }
            }
        }
        post("/openFile/create") {
            val port = call.request.local.localPort
            call.answer { b ->
                val driveId = b["drive_id"]?.jsonPrimitive?.content.orEmpty()
                val parent = resolve(driveId, b["parent_file_id"]?.jsonPrimitive?.content)
                    ?: return@answer error(HttpStatusCode.NotFound, "NotFound.File")
                val name = b["name"]?.jsonPrimitive?.content.orEmpty()
                if (b["type"]?.jsonPrimitive?.content == "folder") {
                    val rel = folder.child(parent, name)
                    if (folder.exists(rel)) return@answer error(HttpStatusCode.Conflict, "AlreadyExist.File")
                    folder.mkdirs(rel)
                    HttpStatusCode.OK to item(driveId, rel)
                } else {
                    val rel = folder.child(parent, folder.freeName(parent, name))
                    val uploadId = UUID.randomUUID().toString()
                    uploads[uploadId] = AliUpload(driveId, rel)
                    HttpStatusCode.OK to buildJsonObject {
                        put("drive_id", driveId)
                        put("file_id", folder.id(rel).toString())
                        put("upload_id", uploadId)
                        put("file_name", folder.name(rel))
                        // This always hands out exactly one part with one local upload URL and
                        // ignores any part_info_list in the request. The AliDrive open API returns
                        // one upload URL for each part the client asks for.
                        put("part_info_list", buildJsonArray {
                            add(buildJsonObject {
                                put("part_number", 1)
                                put("upload_url", "http://127.0.0.1:$port/ali-upload/$uploadId")
                            })
                        })
                    }
                }
            }
        }
        post("/openFile/complete") {
            call.answer { b ->
                val upload = uploads[b["upload_id"]?.jsonPrimitive?.content]
                val bytes = upload?.bytes
                if (upload == null || bytes == null || upload.driveId != b["drive_id"]?.jsonPrimitive?.content ||
                    folder.id(upload.rel).toString() != b["file_id"]?.jsonPrimitive?.content
                ) return@answer error(HttpStatusCode.NotFound, "NotFound.UploadId")
                uploads.remove(b["upload_id"]?.jsonPrimitive?.content)
                folder.write(upload.rel, bytes)
                HttpStatusCode.OK to item(upload.driveId, upload.rel)
            }
        }
    }

    put("/ali-upload/{id}") {
        val upload = uploads[call.parameters["id"]]
        val bytes = call.receive<ByteArray>()
        if (upload == null) {
            call.respondJson(error(HttpStatusCode.NotFound, "NotFound.UploadId").second, HttpStatusCode.NotFound)
        } else {
            upload.bytes = bytes
            call.respondJson(buildJsonObject { put("size", bytes.size) })
        }
    }
}

// Stand-in, not product code: the 115 open API (proapi.115.com ufile files and search, folder
// get_info and add, upload init and get_token) and the object storage PUT that an upload ends with,
// over the served folder. Ids are the folder's ids, "0" its top; times are in seconds. Init checks
// the file's SHA-1: a file already held with that hash and size is copied once the sign_check range
// hash proves the client has it (status 7, then 2); else storage takes the bytes (status 1) at
// <bucket>.<endpoint host>, checks the signature and both SHA-1s, and answers as the callback does.
// Errors are HTTP 200 with state false and a code: 401 token, 404 unknown id, 409 taken, 400 bad.
package stubs.drive

import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.http.Parameters
import io.ktor.server.application.ApplicationCall
import io.ktor.server.request.contentType
import io.ktor.server.request.receive
import io.ktor.server.request.receiveParameters
import io.ktor.server.response.respondText
import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.put
import io.ktor.server.routing.route
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import java.nio.file.Files
import java.security.MessageDigest
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

private const val OSS_BUCKET = "drive"
private const val OSS_HOST = "oss.drive-stand-in.invalid"
private const val PRE_HASH_SIZE = 128 * 1024

private class X115Upload(val parent: String, val name: String, val size: Long, val sha1: String, val preSha1: String)

internal fun Route.x115Routes(standIn: DriveStandIn) {
    val folder = standIn.folder
    val uploads = ConcurrentHashMap<String, X115Upload>()
    // sign_key -> the held file whose range hash the client must send back
    val signChecks = ConcurrentHashMap<String, Pair<String, LongRange>>()
    val keyId = UUID.randomUUID().toString()
    val keySecret = UUID.randomUUID().toString()
    val securityToken = UUID.randomUUID().toString()

    fun id(rel: String) = folder.id(rel).toString()
    fun seconds(millis: Long) = (millis / 1000).toString()
    fun category(rel: String) = if (folder.isDir(rel)) "0" else "1"

    fun resolve(id: String?): String? = id?.toLongOrNull()?.let { folder.rel(it) }?.takeIf { folder.exists(it) }

    fun failure(code: Int, message: String) = buildJsonObject {
        put("state", false)
        put("code", code)
        put("message", message)
    }

    fun success(fill: JsonObjectBuilder.() -> Unit) =
        buildJsonObject {
            put("state", true)
            put("code", 0)
            put("message", "")
            fill()
        }

    fun ancestors(rel: String): List<String> =
        generateSequence(rel.takeIf { it.isNotEmpty() }) { folder.parent(it).takeIf { p -> p.isNotEmpty() } }.toList().reversed()

    suspend fun ApplicationCall.answer(form: Parameters?, reply: (Parameters) -> JsonObject) {
        respondJson(
            if (!standIn.authorized(request.headers["Authorization"])) failure(401, "access token invalid")
            else reply(form ?: request.queryParameters)
        )
    }

    route("/proapi.115.com/open") {
        get("/ufile/files") {
            call.answer(null) { q ->
                val rel = resolve(q["cid"])?.takeIf { folder.isDir(it) } ?: return@answer failure(404, "folder not found")
                val kept = folder.children(rel).orEmpty().filter { q["show_dir"] == "1" || !folder.isDir(it) }
                val start = q["offset"]?.toIntOrNull() ?: 0
                val limit = q["limit"]?.toIntOrNull() ?: 20
                success {
                    put("count", kept.size)
                    put("path", buildJsonArray {
                        ancestors(rel).forEach { add(buildJsonObject { put("file_id", id(it)); put("name", folder.name(it)) }) }
                    })
                    put("data", buildJsonArray {
                        kept.drop(start).take(limit).forEach {
                            add(buildJsonObject {
                                put("fid", id(it))
                                put("pid", id(rel))
                                put("fc", category(it))
                                put("fn", folder.name(it))
                                put("uppt", folder.modified(it) / 1000)
                                put("uet", folder.created(it) / 1000)
                                put("utime", folder.modified(it) / 1000)
                                if (!folder.isDir(it)) put("fs", folder.size(it))
                                put("pc", "pc${id(it)}")
                            })
                        }
                    })
                }
            }
        }
        get("/ufile/search") {
            call.answer(null) { q ->
                val rel = resolve(q["cid"] ?: "0") ?: return@answer failure(404, "folder not found")
                val value = q["search_value"].orEmpty()
                // fc 1 keeps folders, 2 files
                val hits = folder.walk(rel).filter {
                    folder.name(it).contains(value, true) && when (q["fc"]) {
                        "1" -> folder.isDir(it)
                        "2" -> !folder.isDir(it)
                        else -> true
                    }
                }
                val start = q["offset"]?.toIntOrNull() ?: 0
                success {
                    put("count", hits.size)
                    put("data", buildJsonArray {
                        hits.drop(start).take(q["limit"]?.toIntOrNull() ?: 20).forEach {
                            add(buildJsonObject {
                                put("file_id", id(it))
                                put("parent_id", id(folder.parent(it)))
                                put("file_name", folder.name(it))
                                put("file_size", folder.size(it).toString())
                                put("file_category", category(it))
                                put("pick_code", "pc${id(it)}")
                                put("user_ptime", seconds(folder.created(it)))
                                put("user_utime", seconds(folder.modified(it)))
                            })
                        }
                    })
                }
            }
        }
        get("/folder/get_info") {
            call.answer(null) { q ->
                val rel = resolve(q["file_id"]) ?: return@answer failure(404, "file not found")
                success {
                    put("data", buildJsonObject {
                        put("file_id", id(rel))
                        put("file_name", folder.name(rel))
                        put("file_category", category(rel))
                        put("size_byte", folder.size(rel))
                        put("pick_code", "pc${id(rel)}")
                        put("ptime", seconds(folder.created(rel)))
                        put("utime", seconds(folder.modified(rel)))
                        put("paths", buildJsonArray {
                            (listOf("") + ancestors(folder.parent(rel))).forEach {
                                add(buildJsonObject { put("file_id", id(it)); put("file_name", folder.name(it)) })
                            }
                        })
                    })
                }
            }
        }
        post("/folder/add") {
            call.answer(call.receiveParameters()) { f ->
                val parent = resolve(f["pid"])?.takeIf { folder.isDir(it) } ?: return@answer failure(404, "folder not found")
                val name = f["file_name"]?.takeIf { it.isNotBlank() } ?: return@answer failure(400, "file_name missing")
                val rel = folder.child(parent, name)
                if (folder.exists(rel)) return@answer failure(409, "name taken")
                folder.mkdirs(rel)
                success { put("data", buildJsonObject { put("file_name", name); put("file_id", id(rel)) }) }
            }
        }
        post("/upload/init") {
            call.answer(call.receiveParameters()) { f ->
                val parent = resolve(f["target"]?.removePrefix("U_1_"))?.takeIf { folder.isDir(it) }
                    ?: return@answer failure(404, "target not found")
                val name = f["file_name"]?.takeIf { it.isNotBlank() } ?: return@answer failure(400, "file_name missing")
                val size = f["file_size"]?.toLongOrNull() ?: return@answer failure(400, "file_size missing")
                val sha1 = f["fileid"].orEmpty().uppercase()
                val signed = f["sign_key"]?.let { signChecks.remove(it) }
                if (signed != null) {
                    val (held, range) = signed
                    val bytes = Files.readAllBytes(folder.file(held))
                    if (f["sign_val"]?.uppercase() != sha1(bytes.copyOfRange(range.first.toInt(), range.last.toInt() + 1))) {
                        return@answer failure(400, "sign_val does not match")
                    }
                    val rel = folder.child(parent, folder.freeName(parent, name))
                    folder.write(rel, bytes)
                    return@answer success {
                        put("data", buildJsonObject {
                            put("status", 2)
                            put("file_id", id(rel))
                            put("pick_code", "pc${id(rel)}")
                        })
                    }
                }
                val held = folder.walk().firstOrNull {
                    size > 0 && !folder.isDir(it) && folder.size(it) == size && sha1(Files.readAllBytes(folder.file(it))) == sha1
                }
                success {
                    put("data", buildJsonObject {
                        if (held != null) {
                            val key = UUID.randomUUID().toString()
                            val range = size / 3..maxOf(size / 3, size * 2 / 3 - 1)
                            signChecks[key] = held to range
                            put("status", 7)
                            put("sign_key", key)
                            put("sign_check", "${range.first}-${range.last}")
                        } else {
                            val objectName = "upload/${UUID.randomUUID()}/$name"
                            uploads[objectName] = X115Upload(parent, name, size, sha1, f["preid"].orEmpty().uppercase())
                            put("status", 1)
                            put("bucket", OSS_BUCKET)
                            put("object", objectName)
                            put("callback", buildJsonObject {
                                put("callback", "{\"callbackUrl\":\"https://proapi.115.com/open/upload/callback\"," +
                                        "\"callbackBody\":\"bucket=\${bucket}&object=\${object}&size=\${size}\"}")
                                put("callback_var", "{\"x:target\":\"U_1_${id(parent)}\"}")
                            })
                        }
                    })
                }
            }
        }
        get("/upload/get_token") {
            call.answer(null) {
                success {
                    put("data", buildJsonObject {
                        put("endpoint", "https://$OSS_HOST")
                        put("accessKeyId", keyId)
                        put("accessKeySecret", keySecret)
                        put("securityToken", securityToken)
                    })
                }
            }
        }
    }

    put("/$OSS_BUCKET.$OSS_HOST/{object...}") {
        val objectName = call.parameters.getAll("object").orEmpty().joinToString("/")
        val headers = call.request.headers
        val ossHeaders = headers.names().map { it.lowercase() }.filter { it.startsWith("x-oss-") }.sorted()
            .joinToString("") { "$it:${headers[it]}\n" }
        val signed = "PUT\n${headers["Content-MD5"].orEmpty()}\n${call.request.contentType()}\n" +
                "${headers["x-oss-date"] ?: headers["Date"]}\n$ossHeaders/$OSS_BUCKET/$objectName"
        val mac = Mac.getInstance("HmacSHA1").apply { init(SecretKeySpec(keySecret.toByteArray(), "HmacSHA1")) }
        val signature = Base64.getEncoder().encodeToString(mac.doFinal(signed.toByteArray()))
        val upload = uploads[objectName]
        val bytes = call.receive<ByteArray>()
        val error = when {
            // Date and x-oss-date are signed but never compared with the clock, while OSS rejects
            // a request too far from its time with RequestTimeTooSkewed.
            headers["Authorization"] != "OSS $keyId:$signature" || headers["x-oss-security-token"] != securityToken ->
                HttpStatusCode.Forbidden to "SignatureDoesNotMatch"
            upload == null -> HttpStatusCode.NotFound to "NoSuchUpload"
            // The body is never checked against Content-MD5, which is the check OSS answers with
            // InvalidDigest; here that code instead means the size, the SHA-1 or the first-128-KiB
            // SHA-1 differs from what upload/init was given.
            bytes.size.toLong() != upload.size || sha1(bytes) != upload.sha1 ||
                    sha1(bytes.copyOf(minOf(bytes.size, PRE_HASH_SIZE))) != upload.preSha1 ->
                HttpStatusCode.BadRequest to "InvalidDigest"
            else -> null
        }
        if (error != null) {
            // The error body holds only Code, while OSS also sends Message, RequestId and HostId
            // in an XML document with a declaration.
            call.respondText("<Error><Code>${error.second}</Code></Error>", ContentType.Application.Xml, error.first)
            return@put
        }
        uploads.remove(objectName)
        val rel = folder.child(upload!!.parent, folder.freeName(upload.parent, upload.name))
        folder.write(rel, bytes)
        // No callback request is made and any callback header is ignored; OSS itself would post
        // the callbackBody to the callbackUrl and relay that server's reply.
        call.respondJson(success {
            put("data", buildJsonObject {
                put("file_id", id(rel))
                put("file_name", folder.name(rel))
                put("pick_code", "pc${id(rel)}")
                put("sha1", upload.sha1)
            })
        })
    }
}

private fun sha1(bytes: ByteArray) =
    MessageDigest.getInstance("SHA-1").digest(bytes).joinToString("") { "%02X".format(it) }

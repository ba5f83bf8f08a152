package com.norvitix.lib.driver

import com.norvitix.lib.driver.model.Auth2Token
import com.norvitix.lib.driver.model.SimpleDriveFile
import com.norvitix.lib.driver.util.IMD5
import io.ktor.client.HttpClient
import io.ktor.client.HttpClientConfig
import io.ktor.client.engine.cio.CIO
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.serialization.kotlinx.json.json
import stubs.LocalHosts
import stubs.drive.DriveStandIn
import java.nio.file.Files
import java.nio.file.Path
import java.security.MessageDigest

const val TOKEN = "t0ken"
val auth = Auth2Token(TOKEN, "Bearer")

/** Whole-file MD5 in lowercase hex, as the services' callers hand it in. */
object FileMd5 : IMD5 {
    override fun md5(filePath: String) = MessageDigest.getInstance("MD5")
        .digest(Files.readAllBytes(Path.of(filePath))).joinToString("") { "%02x".format(it) }
}

/** The entries of a listing page, as the services put them in `files`. */
fun files(data: Any?) = (data as List<*>).map { it as SimpleDriveFile }

/** The drive stand-in over [dir] and a client built as callers build it, rewritten to the stand-in. */
class DriveRun(val dir: Path) : AutoCloseable {
    val standIn = DriveStandIn(dir, TOKEN)
    val port = standIn.start()
    val client = client()

    fun client(more: HttpClientConfig<*>.() -> Unit = {}) = HttpClient(CIO) {
        install(ContentNegotiation) { json(getJson()) }
        install(LocalHosts) { port = this@DriveRun.port }
        more()
    }

    /** A local file outside the served folder, to upload. */
    fun localFile(name: String, bytes: ByteArray): String =
        Files.createTempDirectory("up").resolve(name).also { Files.write(it, bytes) }.toString()

    override fun close() {
        client.close()
        standIn.stop()
    }
}

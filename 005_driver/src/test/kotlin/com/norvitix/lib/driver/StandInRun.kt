package com.norvitix.lib.driver

import com.norvitix.lib.driver.model.Auth2Token
import com.norvitix.lib.driver.util.IMD5
import io.ktor.client.HttpClient
import io.ktor.client.engine.cio.CIO
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.serialization.kotlinx.json.json
import okio.FileSystem
import okio.HashingSink
import okio.Path.Companion.toPath
import okio.blackholeSink
import okio.buffer
import stubs.LocalHosts
import stubs.drive.DriveStandIn
import java.nio.file.Files
import java.nio.file.Path

const val TOKEN = "t0ken"
val auth = Auth2Token(TOKEN, "Bearer")

/** Whole-file MD5 as the services' callers hand it in. */
object FileMd5 : IMD5 {
    override fun md5(filePath: String): String {
        val sink = HashingSink.md5(blackholeSink())
        FileSystem.SYSTEM.source(filePath.toPath()).buffer().use { it.readAll(sink) }
        return sink.hash.hex()
    }
}

/**
 * The drive stand-in over [dir] (seeded with docs/a.txt, docs/b.txt, docs/sub/, music/song.flac,
 * readme.md) and a client built as callers build it, rewritten to the stand-in.
 */
class StandInRun(val dir: Path) : AutoCloseable {
    init {
        Files.createDirectories(dir.resolve("docs/sub"))
        Files.createDirectories(dir.resolve("music"))
        Files.writeString(dir.resolve("docs/a.txt"), "alpha")
        Files.writeString(dir.resolve("docs/b.txt"), "bravo!")
        Files.writeString(dir.resolve("music/song.flac"), "fLaC")
        Files.writeString(dir.resolve("readme.md"), "# hi")
    }

    val standIn = DriveStandIn(dir, TOKEN, "admin", "secret")
    val port = standIn.start()
    val client = client()

    fun client(): HttpClient = HttpClient(CIO) {
        install(ContentNegotiation) { json(getJson()) }
        install(LocalHosts) { port = this@StandInRun.port }
    }

    /** A local file outside the served folder, to upload. */
    fun localFile(name: String, text: String): String =
        Files.createTempDirectory("up").resolve(name).also { Files.writeString(it, text) }.toString()

    override fun close() {
        client.close()
        standIn.stop()
    }
}

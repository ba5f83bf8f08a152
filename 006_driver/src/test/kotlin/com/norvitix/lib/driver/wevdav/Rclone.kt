package com.norvitix.lib.driver.wevdav

import java.nio.file.Path
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread

const val USER = "u"
const val PASS = "p"

/** Debian's `rclone serve webdav` over [dir] on a free port of 127.0.0.1, user [USER], password [PASS]. */
class Rclone(dir: Path, vararg flags: String) : AutoCloseable {
    private val process = ProcessBuilder(
        listOf("rclone", "serve", "webdav", dir.toString(), "--addr", "127.0.0.1:0", "--user", USER, "--pass", PASS) + flags
    ).redirectErrorStream(true).start()

    /** The server's base URL (no trailing slash), as rclone reports it once it listens. */
    val url: String = process.inputStream.bufferedReader().let { out ->
        val started = generateSequence { out.readLine() }
            .firstNotNullOfOrNull { Regex("started on (http://\\S+?)/?$").find(it)?.groupValues?.get(1) }
        thread(isDaemon = true) { out.forEachLine { } }
        started ?: error("rclone did not start")
    }

    override fun close() {
        process.destroy()
        process.waitFor(10, TimeUnit.SECONDS)
    }
}

/** getlastmodified as rclone sends it (RFC 1123). */
object DavTimes : ITimeParser {
    override fun parse(time: String) =
        ZonedDateTime.parse(time, DateTimeFormatter.RFC_1123_DATE_TIME).toInstant().toEpochMilli()
}

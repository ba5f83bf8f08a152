/*
 * Checks WebdavService on `rclone serve webdav` with a base URL that has no trailing slash. One
 * tree, server, client and service serve all tests in the class, as PER_CLASS builds them once.
 * Listing, a folder-only listing, uploads with awkward names and two error paths are checked.
 */
package com.norvitix.lib.driver.wevdav

import com.norvitix.lib.driver.ErrorResponseException
import com.norvitix.lib.driver.model.SimpleDriveFile
import com.norvitix.lib.driver.model.WebDAVToken
import io.ktor.client.HttpClient
import io.ktor.client.engine.cio.CIO
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance
import org.junit.jupiter.api.assertThrows
import java.nio.file.Files
import java.nio.file.Path

/** 007's own WebdavService (its copy comes before 006's) on `rclone serve webdav`. */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class OlderWebdavServiceTest {
    /**
     * The tree is built once, with one folder that holds one five-byte file.
     */
    private val dir: Path = Files.createTempDirectory("dav").also {
        Files.createDirectories(it.resolve("music/docs"))
        Files.writeString(it.resolve("music/docs/a.txt"), "alpha")
    }
    private val rclone = Rclone(dir)
    private val client = HttpClient(CIO)
    /**
     * The base URL ends in /music without a slash, yet the paths the test expects still end
     * folders in a slash.
     */
    private val service = WebdavService(3, WebDAVToken("${rclone.url}/music", USER, PASS), client, false, DavTimes)

    @AfterAll
    fun stop() {
        client.close()
        rclone.close()
        dir.toFile().deleteRecursively()
    }

    @Test
    fun listsAFolder() = runBlocking {
        // The music folder holds only docs, so the listing has a single entry.
        val docs = service.getFolderFiles(null, false, 10, null).first.files.single() as SimpleDriveFile
        assertEquals("/music/docs/", docs.filePath)
        assertTrue(docs.isDirectory)
        val text = service.getFolderFiles(docs, false, 10, null).first.files
            .map { it as SimpleDriveFile }.single { it.fileName == "a.txt" }
        assertEquals(5L, text.fileLength)
        // For a file, fileId is the server URL plus the path, with no trailing slash.
        assertEquals("${rclone.url}/music/docs/a.txt", text.fileId)
        // docs has no subfolders, so a folder-only listing is empty.
        assertEquals(emptyList<Any>(), service.getFolderFiles(docs, true, 10, null).first.files)
    }

    @Test
    fun uploadsAFile() = runBlocking {
        val local = Files.createTempDirectory("up").resolve("song.txt").also { Files.writeString(it, "la la") }
        service.uploadFile(local.toString(), "/music/docs", null).getOrThrow()
        assertEquals("la la", Files.readString(dir.resolve("music/docs/song.txt")))
        // The name holds a space, #, ? and %, and each of them must reach the server encoded to
        // land under this exact name.
        val odd = Files.createTempDirectory("up").resolve("a b#1?%.txt").also { Files.writeString(it, "odd") }
        service.uploadFile(odd.toString(), "/music/docs", null).getOrThrow()
        assertEquals("odd", Files.readString(dir.resolve("music/docs/a b#1?%.txt")))
        val badRoot = WebdavService(3, WebDAVToken("${rclone.url}/gone", USER, PASS), client, false, DavTimes)
        // With the base under a missing folder and an empty target, the message must equal the
        // permission text exactly.
        val failed = badRoot.uploadFile(local.toString(), "", null).exceptionOrNull() as ErrorResponseException
        assertEquals("upload to server permission error", failed.message)
        val stranger = WebdavService(3, WebDAVToken("${rclone.url}/music", USER, "wrong"), client, false, DavTimes)
        // getWebDAVFiles throws on a wrong password and carries 401 as its code.
        assertEquals(401, assertThrows<ErrorResponseException> { stranger.getWebDAVFiles("${rclone.url}/music") }.code)
    }
}

/*
 * Drives WebdavService against a local `rclone serve webdav` over a temporary tree, with the
 * service's base URL at /music/, and checks listing, upload, folder creation and how errors come
 * back. The tree, the server, the client and the service are built once for the class and shared
 * by all tests, so files one test uploads or creates stay visible to the others. Listing and
 * folder calls are checked through SimpleDriveFile fields, and uploads through the bytes that land
 * on disk.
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
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance
import org.junit.jupiter.api.assertThrows
import java.nio.file.Files
import java.nio.file.Path

@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class WebdavServiceTest {
    /**
     * PER_CLASS makes this run once, so the tree holds docs/sub, inbox, the five-byte text file
     * and readme.md before any test starts.
     */
    private val dir: Path = Files.createTempDirectory("dav").also {
        Files.createDirectories(it.resolve("music/docs/sub"))
        Files.createDirectories(it.resolve("music/inbox"))
        Files.writeString(it.resolve("music/docs/a b.txt"), "alpha")
        Files.writeString(it.resolve("music/readme.md"), "# hi")
    }
    /**
     * The Rclone constructor blocks until the server reports the URL it listens on.
     */
    private val rclone = Rclone(dir)
    private val client = HttpClient(CIO)
    /**
     * The base URL ends in /music/, so a target of "/" means the music folder; 3 is the sourceId
     * that reappears in file URLs.
     */
    private val service = WebdavService(3, WebDAVToken("${rclone.url}/music/", USER, PASS), client, false, DavTimes)

    /**
     * A non-static AfterAll method is allowed only because the class uses PER_CLASS.
     */
    @AfterAll
    fun stop() {
        // The client is closed before the server is stopped, and the tree is deleted only after
        // that.
        client.close()
        rclone.close()
        dir.toFile().deleteRecursively()
    }

    /**
     * Each call gets its own temporary folder outside the served tree, so two uploads with the
     * same name, such as x.txt, do not collide.
     */
    private fun local(name: String, text: String): String =
        Files.createTempDirectory("up").resolve(name).also { Files.writeString(it, text) }.toString()

    @Test
    fun listsAFolder() = runBlocking {
        // With a page size of 10, the test expects the whole music folder on one page, so there is
        // no next token.
        val (root, next) = service.getFolderFiles(null, false, 10, null)
        assertNull(next)
        val docs = root.files.map { it as SimpleDriveFile }.single { it.fileName == "docs" }
        assertTrue(docs.isDirectory)
        // filePath keeps the server's percent-encoded path and the trailing slash of a folder,
        // while fileId is that path put after the server URL.
        assertEquals("/music/docs/", docs.filePath)
        assertEquals("${rclone.url}/music/docs/", docs.fileId)
        val (inDocs, _) = service.getFolderFiles(docs, false, 10, null)
        assertEquals("/music/docs/", inDocs.filePath)
        val files = inDocs.files.map { it as SimpleDriveFile }.sortedBy { it.fileName }
        assertEquals(listOf("a b.txt", "sub"), files.map { it.fileName })
        // With the second argument true, the test expects only the folder sub, not the file.
        assertEquals(listOf("sub"), service.getFolderFiles(docs, true, 10, null).first.files.map { (it as SimpleDriveFile).fileName })
        val text = files[0]
        assertEquals(5L, text.fileLength)
        assertFalse(text.isDirectory)
        // getlastmodified arrives as RFC 1123 text with whole seconds, so the disk time is cut
        // down to seconds; for example, 12345 ms becomes 12000.
        val modified = Files.getLastModifiedTime(dir.resolve("music/docs/a b.txt")).toMillis() / 1000 * 1000
        assertEquals(modified, text.updateTime)
        // createTime is expected to equal the modification time, which is what DavResource gives
        // when no creationdate arrives.
        assertEquals(modified, text.createTime)
        // The space becomes %20 in the URL, and sourceId and updateTime are added as query
        // parameters.
        assertEquals("${rclone.url}/music/docs/a%20b.txt?sourceId=3&updateTime=$modified", text.url)
    }

    @Test
    fun uploadsIntoAFolderOrTheRoot() = runBlocking {
        // The target folder is given without a trailing slash here, with "/" for the base folder
        // next and with a trailing slash after that.
        service.uploadFile(local("song.txt", "la la"), "/music/inbox", null).getOrThrow()
        assertEquals("la la", Files.readString(dir.resolve("music/inbox/song.txt")))
        service.uploadFile(local("top.txt", "top"), "/", null).getOrThrow()
        assertEquals("top", Files.readString(dir.resolve("music/top.txt")))
        // A space, #, ? and % must all be percent-encoded in the upload path, or the name would be
        // cut at the fragment or query, or be read as an escape.
        service.uploadFile(local("a b#1?%.txt", "odd"), "/music/inbox/", null).getOrThrow()
        assertEquals("odd", Files.readString(dir.resolve("music/inbox/a b#1?%.txt")))
    }

    @Test
    fun createsAFolder() = runBlocking {
        // The parent "/music" and the name with a space give back an encoded folder path that ends
        // in a slash.
        val made = service.createFolder("/music", null, "new folder").getOrThrow()
        assertTrue(Files.isDirectory(dir.resolve("music/new folder")))
        assertEquals("/music/new%20folder/", made.filePath)
        assertTrue(made.isDirectory)
    }

    @Test
    fun mkcol405CountsOnlyWhenTheFolderIsThere() = runBlocking {
        // A read-only server answers every MKCOL with 405, as Apache does for an existing folder.
        Rclone(dir, "--read-only").use { readOnly ->
            val token = WebDAVToken("${readOnly.url}/music/", USER, PASS)
            // A second service points at the read-only server and shares the class's HTTP client.
            val service = WebdavService(3, token, client, false, DavTimes)
            // docs exists, so the service takes the 405 as success and returns the existing
            // folder.
            assertEquals("/music/docs/", service.createFolder("/", null, "docs").getOrThrow().filePath)
            // nope does not exist, so the same 405 comes back as a failure that carries the status
            // code.
            val missing = service.createFolder("/", null, "nope").exceptionOrNull() as ErrorResponseException
            assertEquals(405, missing.code)
        }
    }

    @Test
    fun errorsBecomeFailures() = runBlocking {
        // Uploading into a folder that does not exist yields a failure whose message starts with
        // the HTTP status.
        val toMissing = service.uploadFile(local("x.txt", "x"), "/music/gone", null).exceptionOrNull()
        assertEquals(404, (toMissing as ErrorResponseException).code)
        assertTrue(toMissing.message.startsWith("http error 404"))
        // The base URL points under a missing folder, and uploading to its root gives a permission
        // message instead of a status message.
        val badRoot = WebdavService(3, WebDAVToken("${rclone.url}/gone/", USER, PASS), client, false, DavTimes)
        val rootMissing = badRoot.uploadFile(local("x.txt", "x"), "/", null).exceptionOrNull()
        assertTrue((rootMissing as ErrorResponseException).message.startsWith("upload to server permission error"))
        // With a wrong password, listing throws ErrorResponseException with 401, whereas upload
        // and createFolder return failed Results.
        val stranger = WebdavService(3, WebDAVToken("${rclone.url}/music/", USER, "wrong"), client, false, DavTimes)
        assertEquals(401, assertThrows<ErrorResponseException> { stranger.getFolderFiles(null, false, 10, null) }.code)
        // Listing a folder that does not exist gives an empty list, not an exception.
        assertTrue(service.getWebDAVFiles("${rclone.url}/music/.hidden/").isEmpty())
        // A name that is only blank space is refused with IllegalArgumentException inside the
        // failed Result.
        assertTrue(service.createFolder("/", null, " ").exceptionOrNull() is IllegalArgumentException)
    }
}

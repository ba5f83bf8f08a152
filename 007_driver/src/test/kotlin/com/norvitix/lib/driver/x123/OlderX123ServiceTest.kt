/*
 * Runs X123Service against the local drive server from DriveRun, built again over a new temporary
 * tree for every test. Folders and parents are named by numeric ids, with "0" as the root, and a
 * listing page hands back the id to resume from. The tests cover paging by one item, folder-only
 * listing, a one-slice upload, an upload whose bytes the drive already holds, and error codes,
 * with failed uploads as Results and auth errors as thrown exceptions.
 */
package com.norvitix.lib.driver.x123

import com.norvitix.lib.driver.DriveRun
import com.norvitix.lib.driver.ErrorServerException
import com.norvitix.lib.driver.FileMd5
import com.norvitix.lib.driver.files
import com.norvitix.lib.driver.auth
import com.norvitix.lib.driver.model.Auth2Token
import com.norvitix.lib.driver.util.IMD5
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Files
import java.nio.file.Path

/** 007's own X123Service (its copy comes before 008's) on the drive stand-in's 123 routes. */
class OlderX123ServiceTest {
    @TempDir
    lateinit var dir: Path
    lateinit var run: DriveRun
    lateinit var service: X123Service

    @BeforeEach
    fun start() {
        Files.createDirectories(dir.resolve("docs/sub"))
        Files.writeString(dir.resolve("docs/a.txt"), "alpha")
        Files.writeString(dir.resolve("readme.md"), "# hi")
        run = DriveRun(dir)
        // 9 is the sourceId expected at the end of each file URL.
        service = X123Service(9, auth, run.client, FileMd5)
    }

    @AfterEach
    fun stop() = run.close()

    @Test
    fun listsPageByPage() = runBlocking {
        // With a page size of 1, the first page holds only docs, and the token for the next page
        // is docs' own fileId.
        val (first, next) = service.getFolderFiles(null, false, 1, null)
        val docs = files(first.files).single()
        assertEquals(docs.fileId, next)
        assertEquals("/docs", docs.filePath)
        assertTrue(docs.isDirectory)
        assertTrue(docs.url.endsWith("file_id=${docs.fileId}&sourceId=9"))
        // Resuming after docs gives readme.md, and the server's end marker becomes a null token.
        val (second, end) = service.getFolderFiles(null, false, 1, next)
        assertEquals(listOf("readme.md"), files(second.files).map { it.fileName })
        assertNull(end)
        val inDocs = files(service.getFolderFiles(docs, false, 10, null).first.files)
        // A folder's listing gives full paths built under the folder's own path.
        assertEquals(listOf("/docs/a.txt", "/docs/sub"), inDocs.map { it.filePath })
        assertEquals(listOf("/docs/sub"), files(service.getFolderFiles(docs, true, 10, null).first.files).map { it.filePath })
        // The server's times are given to the second, so the disk time is cut to seconds; for
        // example, 12345 ms becomes 12000.
        val modified = Files.getLastModifiedTime(dir.resolve("docs/a.txt")).toMillis() / 1000 * 1000
        assertEquals(modified, inDocs[0].updateTime)
        assertEquals(5L, inDocs[0].fileLength)
    }

    @Test
    fun uploadsInOneSlice() = runBlocking {
        // The test takes docs as the first root entry, as the paging test also sees it, and uses
        // its id as the upload target.
        val docsId = files(service.getFolderFiles(null, false, 10, null).first.files)[0].fileId
        val fileId = service.uploadFile(run.localFile("new.txt", "fresh".toByteArray()), docsId, null).getOrThrow()
        assertEquals("fresh", Files.readString(dir.resolve("docs/new.txt")))
        // The id that the upload returns must match the id the server gave the new file.
        assertEquals(fileId, run.standIn.folder.id("docs/new.txt").toString())
    }

    @Test
    fun reuseAndErrorReplies() = runBlocking {
        // Bytes the drive already holds are not sent again: the create reply names the new file.
        val copyId = service.uploadFile(run.localFile("copy.txt", "alpha".toByteArray()), "0", null).getOrThrow()
        // copy.txt holds the same bytes as docs/a.txt, so the create step already returns the id
        // of the new file.
        assertEquals(copyId, run.standIn.folder.id("copy.txt").toString())
        val stranger = X123Service(9, Auth2Token("wrong", "Bearer"), run.client, FileMd5)
        // A wrong token makes listing throw ErrorServerException with 401.
        assertEquals(401, assertThrows<ErrorServerException> { stranger.getFolderFiles(null, false, 5, null) }.code)
        // The parent must be a numeric id, since the create body takes a Long, so "docs" fails
        // with NumberFormatException.
        assertTrue(service.uploadFile(run.localFile("x.txt", "x".toByteArray()), "docs", null).exceptionOrNull() is NumberFormatException)
        // This helper gives the same digest whatever the file holds, so the sent hash does not
        // match the bytes and the upload is refused with code 2.
        val lying = X123Service(9, auth, run.client, object : IMD5 {
            override fun md5(filePath: String) = "0".repeat(32)
        })
        val failed = lying.uploadFile(run.localFile("bad.txt", "data".toByteArray()), "0", null)
        assertEquals(2, (failed.exceptionOrNull() as ErrorServerException).code)
    }
}

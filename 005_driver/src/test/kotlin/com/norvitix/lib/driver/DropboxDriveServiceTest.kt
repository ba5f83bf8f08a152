/*
 * Tests DropboxDriveService against the local server that StandInRun starts, with source id 4 and
 * the shared auth token. Listing and search page with a cursor that is null once the results run
 * out. Entries carry both a path and a separate id, and detail accepts either, with an empty path
 * meaning the root. Uploads replace a file of the same name and take a folder id or a path as
 * target, with the name sent in a header as raw UTF-8. Failures come back as
 * ErrorResponseException with a code, such as 401 for an unknown token and 409 with path/not_found
 * for a missing path.
 */
package com.norvitix.lib.driver

import com.norvitix.lib.driver.dropbox.DropboxDriveService
import com.norvitix.lib.driver.model.Auth2Token
import com.norvitix.lib.driver.model.DriveFileInfo
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Files
import java.nio.file.Path

class DropboxDriveServiceTest {
    @TempDir
    lateinit var dir: Path
    lateinit var run: StandInRun
    lateinit var service: DropboxDriveService

    @BeforeEach
    fun start() {
        run = StandInRun(dir)
        service = DropboxDriveService(4, auth, run.client)
    }

    @AfterEach
    fun stop() = run.close()

    private fun files(data: List<Any>) = data.map { (it as DriveFileInfo).file }

    @Test
    fun browsesPageByPageWithACursor() = runBlocking {
        // pageSize 2 over the root's three entries; the cursor alone tells the second call where
        // to resume.
        val (first, cursor) = service.getFolderFiles(null, false, 2, null)
        assertEquals(listOf("docs", "music"), files(first.files).map { it.fileName })
        val (second, end) = service.getFolderFiles(null, false, 2, cursor)
        assertEquals(listOf("readme.md"), files(second.files).map { it.fileName })
        assertNull(end)
        val docs = files(first.files)[0]
        assertTrue(docs.isDirectory)
        assertEquals("/docs", docs.filePath)
        val (inDocs, _) = service.getFolderFiles(docs, false, 10, null)
        val a = files(inDocs.files)[0]
        // Listing docs in full yields a.txt, b.txt and sub in that order, and onlyDirs keeps just
        // sub.
        assertEquals(listOf("a.txt", "b.txt", "sub"), files(inDocs.files).map { it.fileName })
        assertEquals(listOf("sub"), files(service.getFolderFiles(docs, true, 10, null).first.files).map { it.fileName })
        assertEquals("/docs", a.parentFileId)
        assertEquals(5L, a.fileLength)
        assertTrue(a.updateTime > 0)
        // The download url is built from the id, not the path, plus sourceId 4.
        assertEquals("https://content.dropboxapi.com/2/files/download?id=${a.fileId}&sourceId=4", a.url)
    }

    @Test
    fun searchesByNameWithACursor() = runBlocking {
        // Upper-case ".TXT" still matches a.txt and b.txt, so name matching ignores case.
        val (hits, cursor) = service.search(".TXT", false, 1, null)
        assertEquals(listOf("/docs/a.txt"), hits.map { it.file.filePath })
        val (rest, end) = service.search(".TXT", false, 1, cursor)
        assertEquals(listOf("/docs/b.txt"), rest.map { it.file.filePath })
        assertNull(end)
        // With onlyDirs true, the hits for "u" are the folders sub and then music.
        assertEquals(listOf("sub", "music"), service.search("u", true, 10, null).first.map { it.file.fileName })
    }

    @Test
    fun detailByPathAndById() = runBlocking {
        val byPath = service.getFileDetail("/docs/b.txt").getOrThrow()
        assertEquals(6L, byPath.fileLength)
        assertFalse(byPath.isDirectory)
        assertEquals("/docs/b.txt", service.getFileDetail(byPath.fileId).getOrThrow().filePath)
        // An empty path resolves to the root, which is reported as "/".
        assertEquals("/", service.getFileDetail("").getOrThrow().filePath)
    }

    @Test
    fun uploadsOverwritingUnderAPathOrId() = runBlocking {
        // Looks up the id of docs so that the upload targets a folder id instead of a path.
        val docsId = service.getFileDetail("/docs").getOrThrow().fileId
        // The same name replaces a.txt in place rather than adding a copy, and the returned id
        // resolves to that path.
        val id = service.uploadFile(run.localFile("a.txt", "new a"), docsId, null).getOrThrow()
        assertEquals("new a", Files.readString(dir.resolve("docs/a.txt")))
        assertEquals("/docs/a.txt", service.getFileDetail(id).getOrThrow().filePath)
        // The argument header carries the name as raw UTF-8.
        service.uploadFile(run.localFile("Lied für dich 歌.txt", "la"), "/docs/sub", null).getOrThrow()
        assertEquals("la", Files.readString(dir.resolve("docs/sub/Lied für dich 歌.txt")))
    }

    @Test
    fun createsAFolderOnceAndReusesIt() = runBlocking {
        // Creating albums a second time returns the same id instead of failing.
        val made = service.createFolder("/music", null, "albums").getOrThrow()
        assertTrue(Files.isDirectory(dir.resolve("music/albums")))
        assertEquals("/music/albums", made.filePath)
        assertEquals(made.fileId, service.createFolder("/music", null, "albums").getOrThrow().fileId)
    }

    @Test
    fun errorRepliesBecomeExceptions() = runBlocking {
        val stranger = DropboxDriveService(4, Auth2Token("other", "Bearer"), run.client)
        // The unknown token gets 401 from every call; upload and createFolder report it in a
        // failed Result.
        assertEquals(401, assertThrows<ErrorResponseException> { stranger.getFolderFiles(null, false, 5, null) }.code)
        assertEquals(401, assertThrows<ErrorResponseException> { stranger.search("a", false, 5, null) }.code)
        assertEquals(401, (stranger.uploadFile(run.localFile("x", "x"), "/", null).exceptionOrNull() as ErrorResponseException).code)
        assertEquals(401, (stranger.createFolder("/", null, "x").exceptionOrNull() as ErrorResponseException).code)
        // A missing path gives 409, and the message includes path/not_found.
        val missing = service.getFileDetail("/docs/none.txt").exceptionOrNull() as ErrorResponseException
        assertEquals(409, missing.code)
        assertTrue(missing.message.contains("path/not_found"))
        // A blank path fails, unlike the empty path above, which resolves to the root.
        assertTrue(service.getFileDetail(" ").isFailure)
    }
}

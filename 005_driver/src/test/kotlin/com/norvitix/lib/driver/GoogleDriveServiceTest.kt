/*
 * Tests GoogleDriveService against the local server that StandInRun starts, with source id 5 and
 * the shared auth token. Folders are addressed by id; a null folder, "root", an empty string and
 * "/" all reach the top. Entries keep their parent's id in extendId1. Listing and search page with
 * a token that is null after the last page, and a name containing a quote still matches. An upload
 * onto a taken name adds a numbered copy, creating a folder that exists returns the existing one,
 * and detail keeps its default "Not implemented".
 */
package com.norvitix.lib.driver

import com.norvitix.lib.driver.google.GoogleDriveService
import com.norvitix.lib.driver.model.Auth2Token
import com.norvitix.lib.driver.model.DriveFileInfo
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

class GoogleDriveServiceTest {
    @TempDir
    lateinit var dir: Path
    lateinit var run: StandInRun
    lateinit var service: GoogleDriveService

    @BeforeEach
    fun start() {
        run = StandInRun(dir)
        service = GoogleDriveService(5, auth, run.client)
    }

    @AfterEach
    fun stop() = run.close()

    private fun files(data: List<Any>) = data.map { (it as DriveFileInfo).file }

    /**
     * Finds docs by name among the top-level folders, fetching its id again on each call.
     */
    private suspend fun docs() = files(service.getFolderFiles(null, true, 10, null).first.files).first { it.fileName == "docs" }

    @Test
    fun browsesPageByPageWithATokenThroughTheRootId() = runBlocking {
        // With a null folder the page is the root, reported as "/"; the token resumes after docs
        // and music.
        val (first, token) = service.getFolderFiles(null, false, 2, null)
        assertEquals("/", first.filePath)
        assertEquals(listOf("docs", "music"), files(first.files).map { it.fileName })
        val (second, end) = service.getFolderFiles(null, false, 2, token)
        assertEquals(listOf("readme.md"), files(second.files).map { it.fileName })
        // readme.md holds "# hi", which is four bytes.
        assertEquals(4L, files(second.files)[0].fileLength)
        assertNull(end)
        val docs = docs()
        assertTrue(docs.isDirectory)
        val (dirsOnly, _) = service.getFolderFiles(docs, true, 10, null)
        val sub = files(dirsOnly.files).single()
        assertEquals("/docs/sub", sub.filePath)
        // extendId1 holds the parent folder's id, here that of docs.
        assertEquals(docs.fileId, sub.extendId1)
        assertEquals("https://www.googleapis.com/drive/v3/files/${sub.fileId}?alt=media&sourceId=5", sub.url)
    }

    @Test
    fun searchesByNameWithQuotesAndAToken() = runBlocking {
        Files.writeString(dir.resolve("docs/it's.txt"), "q")
        // it's.txt is written just above, so it exists only in this test, and a quote in the
        // search text still finds it.
        assertEquals(listOf("it's.txt"), service.search("it's", false, 10, null).first.map { it.file.fileName })
        val (hits, token) = service.search(".txt", false, 2, null)
        // ".txt" now matches three files: pageSize 2 returns a.txt and b.txt now, and the token
        // leads to it's.txt.
        assertEquals(listOf("a.txt", "b.txt"), hits.map { it.file.fileName })
        assertEquals(docs().fileId, hits[0].file.extendId1)
        assertEquals(listOf("it's.txt"), service.search(".txt", false, 2, token).first.map { it.file.fileName })
        // Folders only, in the order music then sub.
        assertEquals(listOf("music", "sub"), service.search("u", true, 10, null).first.map { it.file.fileName })
    }

    @Test
    fun detailKeepsTheDefault() = runBlocking {
        assertEquals("Not implemented", service.getFileDetail("1").exceptionOrNull()?.message)
    }

    @Test
    fun uploadsBesideASameNameFile() = runBlocking {
        val docs = docs()
        // docs already holds a.txt, so the upload is stored as "a (1).txt" and the original keeps
        // "alpha".
        val id = service.uploadFile(run.localFile("a.txt", "second a"), docs.fileId, null).getOrThrow()
        assertEquals("second a", Files.readString(dir.resolve("docs/a (1).txt")))
        assertEquals("alpha", Files.readString(dir.resolve("docs/a.txt")))
        assertEquals("a (1).txt", files(service.getFolderFiles(docs, false, 10, null).first.files).single { it.fileId == id }.fileName)
        // "root" as the parent writes to the top of the served folder.
        service.uploadFile(run.localFile("top.bin", "top"), "root", null).getOrThrow()
        assertEquals("top", Files.readString(dir.resolve("top.bin")))
    }

    @Test
    fun createsAFolderOnceAndReusesIt() = runBlocking {
        // Created under "root"; an empty parent reaches the same place and returns the same id,
        // and "/" with the taken name docs returns the id of docs.
        val made = service.createFolder("root", null, "albums").getOrThrow()
        assertTrue(Files.isDirectory(dir.resolve("albums")))
        assertEquals("root", made.extendId1)
        assertEquals(made.fileId, service.createFolder("", null, "albums").getOrThrow().fileId)
        assertEquals(docs().fileId, service.createFolder("/", null, "docs").getOrThrow().fileId)
    }

    @Test
    fun errorRepliesBecomeExceptions() = runBlocking {
        val stranger = GoogleDriveService(5, Auth2Token("other", "Bearer"), run.client)
        assertEquals(401, assertThrows<ErrorResponseException> { stranger.getFolderFiles(null, false, 5, null) }.code)
        // The id of docs was fetched by the valid service, so only the token differs in this call.
        assertEquals(401, assertThrows<ErrorResponseException> { stranger.getFolderFiles(docs(), false, 5, null) }.code)
        assertEquals(401, assertThrows<ErrorResponseException> { stranger.search("a", false, 5, null) }.code)
        assertEquals(401, (stranger.uploadFile(run.localFile("x", "x"), docs().fileId, null).exceptionOrNull() as ErrorResponseException).code)
        // A failed create looks for the folder again before it gives up.
        val missing = service.createFolder("999", null, "x").exceptionOrNull() as ErrorResponseException
        assertEquals(404, missing.code)
        assertTrue(missing.message.contains("File not found"))
        // A blank name fails as a Result.
        assertTrue(service.createFolder("root", null, " ").isFailure)
    }
}

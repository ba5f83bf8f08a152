/*
 * Tests AliDriveService against the local server that StandInRun starts over a temporary folder,
 * reached through the same kind of HTTP client that callers build. Each test gets a fresh folder,
 * server and service in start and closes them in stop, so files written by one test never reach
 * another. Listing with a null folder returns drives whose extendId1 holds the drive id. Paging
 * inside a drive goes on with the returned marker until that marker comes back empty. Other tests
 * cover upload with renaming on a name clash, repeated folder creation, cached drive ids and error
 * replies turned into ErrorResponseException codes.
 */
package com.norvitix.lib.driver

import com.norvitix.lib.driver.adrive.AliDriveService
import com.norvitix.lib.driver.model.Auth2Token
import com.norvitix.lib.driver.model.DriveFileInfo
import com.norvitix.lib.driver.model.SimpleDriveFile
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

class AliDriveServiceTest {
    @TempDir
    lateinit var dir: Path
    lateinit var run: StandInRun
    lateinit var service: AliDriveService

    @BeforeEach
    fun start() {
        run = StandInRun(dir)
        // Source id 3 with the shared auth token; the token must match TOKEN, which the server was
        // started with, or calls get 401 as errorRepliesBecomeExceptions shows.
        service = AliDriveService(3, auth, run.client)
    }

    @AfterEach
    fun stop() = run.close()

    /**
     * Page entries are typed Any and each is cast to DriveFileInfo, so any other entry type throws
     * ClassCastException here.
     */
    private fun files(data: List<Any>) = data.map { (it as DriveFileInfo).file }

    /**
     * Lists the top level, which holds drives rather than folders, and picks the entry whose
     * extendId1 is "resource" as the starting point for later calls.
     */
    private suspend fun resourceRoot(): SimpleDriveFile =
        files(service.getFolderFiles(null, false, 50, null).first.files).first { it.extendId1 == "resource" }

    @Test
    fun browsesDrivesThenPagesWithAMarker() = runBlocking {
        // A null folder lists the drives: the page itself carries no drive id and no marker comes
        // back.
        val (drives, none) = service.getFolderFiles(null, false, 50, null)
        assertNull(drives.extendId1)
        assertNull(none)
        assertEquals(listOf("resource", "backup"), files(drives.files).map { it.extendId1 })
        // With pageSize 2 the resource root's three entries (docs, music, readme.md) split into
        // two now, plus a marker for the rest.
        val (first, marker) = service.getFolderFiles(resourceRoot(), false, 2, null)
        assertEquals("resource", first.extendId1)
        assertEquals(listOf("docs", "music"), files(first.files).map { it.fileName })
        val (second, end) = service.getFolderFiles(resourceRoot(), false, 2, marker)
        assertEquals(listOf("readme.md"), files(second.files).map { it.fileName })
        // The last page ends with an empty-string marker rather than null.
        assertEquals("", end)
        val docs = files(first.files)[0]
        // With onlyDirs true, a.txt and b.txt are dropped and only sub is left; its path is rooted
        // at the drive's display name, followed by the folder names.
        val (dirsOnly, _) = service.getFolderFiles(docs, true, 50, null)
        val sub = files(dirsOnly.files).single()
        assertEquals("/资源盘/docs/sub", sub.filePath)
        assertEquals(docs.fileId, sub.parentFileId)
    }

    @Test
    fun searchAndDetailKeepTheDefaults() = runBlocking {
        // Both calls keep the base behaviour: search gives an empty list and a null marker, and
        // getFileDetail fails with "Not implemented".
        assertEquals(Pair(emptyList<Any>(), null), service.search("a", false, 10, null))
        assertEquals("Not implemented", service.getFileDetail("1").exceptionOrNull()?.message)
    }

    @Test
    fun uploadsThroughCreatePutComplete() = runBlocking {
        val docs = files(service.getFolderFiles(resourceRoot(), true, 50, null).first.files).first { it.fileName == "docs" }
        // docs already holds a.txt, so the upload is stored as "a (1).txt" and the original keeps
        // "alpha"; the returned id then lists under the renamed name.
        val fileId = service.uploadFile(run.localFile("a.txt", "second a"), docs.fileId, "resource").getOrThrow()
        assertEquals("second a", Files.readString(dir.resolve("docs/a (1).txt")))
        assertEquals("alpha", Files.readString(dir.resolve("docs/a.txt")))
        val listed = files(service.getFolderFiles(docs, false, 50, null).first.files).first { it.fileId == fileId }
        assertEquals("a (1).txt", listed.fileName)
    }

    @Test
    fun createsAFolderOnceAndReusesIt() = runBlocking {
        // An empty parent id creates the folder at the backup drive's root, and "root" reaches the
        // same place, so the second call returns the existing folder's id instead of making a
        // copy.
        val made = service.createFolder("", "backup", "albums").getOrThrow()
        assertTrue(Files.isDirectory(dir.resolve("backup/albums")))
        assertEquals("backup", made.extendId1)
        val again = service.createFolder("root", "backup", "albums").getOrThrow()
        assertEquals(made.fileId, again.fileId)
    }

    @Test
    fun fetchesAndCachesDriveIds() = runBlocking {
        val info = service.getDefaultDriveInfo()
        assertEquals(AliDriveService.DriveInfo("resource", "backup", "resource"), info)
        // With the server stopped, the second answer can only come from the ids cached by the
        // first call.
        run.standIn.stop()
        assertEquals(info, service.getDefaultDriveInfo())
    }

    @Test
    fun errorRepliesBecomeExceptions() = runBlocking {
        // A token the server does not know gets 401 from every endpoint; uploadFile reports it in
        // a failed Result instead of throwing.
        val stranger = AliDriveService(3, Auth2Token("other", "Bearer"), run.client)
        assertEquals(401, assertThrows<ErrorResponseException> { stranger.getDefaultDriveInfo() }.code)
        assertEquals(401, assertThrows<ErrorResponseException> { stranger.getFiles("resource", "root", null, 10) }.code)
        assertEquals(401, (stranger.uploadFile(run.localFile("x", "x"), "root", "resource").exceptionOrNull() as ErrorResponseException).code)
        // An unknown drive id gives 404.
        assertEquals(404, assertThrows<ErrorResponseException> { service.getFiles("nodrive", "root", null, 10) }.code)
        // A blank folder name fails as a Result rather than throwing.
        assertTrue(service.createFolder(" ", "resource", " ").isFailure)
    }
}

/*
 * Tests X115Service against the local server that StandInRun starts, with source id 6 and the
 * shared auth token. The root has id "0", and an empty id reaches it too. Listing and search page
 * by offset, returning the next offset as a string, or null at the end. An upload runs init, token
 * and a signed storage PUT, except when init finds the bytes already held: it then asks for a
 * range hash and stores the file without any PUT. Errors surface as ErrorServerException with the
 * server's code, not as ErrorResponseException.
 */
package com.norvitix.lib.driver

import com.norvitix.lib.driver.model.Auth2Token
import com.norvitix.lib.driver.model.DriveFileInfo
import com.norvitix.lib.driver.x115.X115Service
import io.ktor.client.HttpClient
import io.ktor.client.engine.cio.CIO
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.serialization.kotlinx.json.json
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
import stubs.LocalHosts
import java.nio.file.Files
import java.nio.file.Path

class X115ServiceTest {
    @TempDir
    lateinit var dir: Path
    lateinit var run: StandInRun
    lateinit var service: X115Service

    @BeforeEach
    fun start() {
        run = StandInRun(dir)
        service = X115Service(6, auth, run.client, "PureMusic/1.0")
    }

    @AfterEach
    fun stop() = run.close()

    private fun files(data: List<Any>) = data.map { (it as DriveFileInfo).file }

    /**
     * Lists the root with a null folder and picks docs by name.
     */
    private suspend fun docs() = files(service.getFolderFiles(null, false, 10, null).first.files).first { it.fileName == "docs" }

    private suspend fun inDocs() = files(service.getFolderFiles(docs(), false, 10, null).first.files)

    @Test
    fun browsesPageByPageWithAnOffset() = runBlocking {
        val (first, next) = service.getFolderFiles(null, false, 2, null)
        assertEquals("0", first.fileId)
        assertEquals(listOf("docs", "music"), files(first.files).map { it.fileName })
        // Offsets: "2" is where the second page of size 2 starts, and null follows readme.md.
        assertEquals("2", next)
        val (second, end) = service.getFolderFiles(null, false, 2, next)
        assertEquals(listOf("readme.md"), files(second.files).map { it.fileName })
        assertNull(end)
        val docs = docs()
        assertTrue(docs.isDirectory)
        // Entries at the root have parent "0".
        assertEquals("0", docs.parentFileId)
        assertEquals(listOf("sub"), files(service.getFolderFiles(docs, true, 10, null).first.files).map { it.fileName })
        val a = inDocs()[0]
        assertEquals("/docs/a.txt", a.filePath)
        assertEquals(5L, a.fileLength)
        assertEquals(docs.fileId, a.parentFileId)
        // The url carries the file id, its pick code (this server gives pc plus the id) and
        // sourceId 6.
        assertEquals("https://proapi.115.com/open/ufile/downurl?file_id=${a.fileId}&pick_code=pc${a.fileId}&sourceId=6", a.url)
    }

    @Test
    fun searchesByNameWithAnOffset() = runBlocking {
        val (hits, next) = service.search(".txt", false, 1, null)
        assertEquals(listOf("a.txt"), hits.map { it.file.fileName })
        // next is "1" after one hit at pageSize 1, an offset rather than a page number.
        assertEquals("1", next)
        val (rest, end) = service.search(".txt", false, 1, next)
        assertEquals(listOf("b.txt"), rest.map { it.file.fileName })
        assertEquals(6L, rest[0].file.fileLength)
        assertNull(end)
        val dirs = service.search("u", true, 10, null).first.map { it.file }
        // Folders only: sub before music, both flagged as directories.
        assertEquals(listOf("sub", "music"), dirs.map { it.fileName })
        assertTrue(dirs.all { it.isDirectory })
    }

    @Test
    fun detailOfAFolderWithItsPath() = runBlocking {
        // Id "0" is the root, with path "/".
        assertEquals("/", service.getFileDetail("0").getOrThrow().filePath)
        val docs = docs()
        val sub = inDocs().single { it.fileName == "sub" }
        // Detail of a folder rebuilds the full path /docs/sub and gives docs as the parent.
        val detail = service.getFileDetail(sub.fileId).getOrThrow()
        assertEquals("/docs/sub", detail.filePath)
        assertEquals(docs.fileId, detail.parentFileId)
        assertTrue(detail.isDirectory)
    }

    @Test
    fun uploadsThroughInitTokenAndSignedPut() = runBlocking {
        // Larger than the 128 KiB that preid hashes.
        val text = "0123456789".repeat(20_000)
        // The text is 200,000 bytes; it lands in docs, and the returned id lists as big.txt.
        val id = service.uploadFile(run.localFile("big.txt", text), docs().fileId, null).getOrThrow()
        assertEquals(text, Files.readString(dir.resolve("docs/big.txt")))
        assertEquals("big.txt", inDocs().single { it.fileId == id }.fileName)
    }

    @Test
    fun aHeldFileIsCopiedAfterTheSignCheck() = runBlocking {
        // Same bytes as music/song.flac: init asks for a range hash, then answers status 2, so no
        // bytes go to storage, whose host this client cannot reach.
        val apiOnly = HttpClient(CIO) {
            install(ContentNegotiation) { json(getJson()) }
            // Only proapi.115.com is sent to the local port, so success here shows that no storage
            // PUT was made.
            install(LocalHosts) { port = run.port; hosts = setOf("proapi.115.com") }
        }
        // An empty target id uploads to the root, where the held bytes are copied as again.flac.
        val id = X115Service(6, auth, apiOnly, "PureMusic/1.0").uploadFile(run.localFile("again.flac", "fLaC"), "", null).getOrThrow()
        assertEquals("fLaC", Files.readString(dir.resolve("again.flac")))
        assertEquals("again.flac", files(service.getFolderFiles(null, false, 10, null).first.files).single { it.fileId == id }.fileName)
    }

    @Test
    fun createsAFolderOnceAndReusesIt() = runBlocking {
        // An empty parent id creates the folder at the root, and the record keeps the empty parent
        // as given; "0" then finds the same folder.
        val made = service.createFolder("", null, "albums").getOrThrow()
        assertTrue(Files.isDirectory(dir.resolve("albums")))
        assertEquals("", made.parentFileId)
        assertEquals(made.fileId, service.createFolder("0", null, "albums").getOrThrow().fileId)
        // Asking for sub inside docs returns the existing folder, with its full path.
        val sub = service.createFolder(docs().fileId, null, "sub").getOrThrow()
        assertEquals("/docs/sub", sub.filePath)
    }

    @Test
    fun errorRepliesBecomeExceptions() = runBlocking {
        val stranger = X115Service(6, Auth2Token("other", "Bearer"), run.client, "PureMusic/1.0")
        // The bad token gets 401 through ErrorServerException from listing, search and upload
        // alike.
        assertEquals(401, assertThrows<ErrorServerException> { stranger.getFolderFiles(null, false, 5, null) }.code)
        assertEquals(401, assertThrows<ErrorServerException> { stranger.search("a", false, 5, null) }.code)
        assertEquals(401, (stranger.uploadFile(run.localFile("x", "x"), "", null).exceptionOrNull() as ErrorServerException).code)
        assertEquals(404, (service.getFileDetail("999").exceptionOrNull() as ErrorServerException).code)
        // Unknown parent 999 gives 404, and nothing is created at the top level.
        assertEquals(404, (service.createFolder("999", null, "x").exceptionOrNull() as ErrorServerException).code)
        assertFalse(Files.exists(dir.resolve("x")))
        // A blank name fails as a Result.
        assertTrue(service.createFolder("", null, " ").isFailure)
    }
}

/*
 * Exercises X123Service's listing, sliced upload, folder creation and error replies against a
 * DriveRun built over a JUnit temp directory, checking each result both through the service and on
 * disk. start seeds two folders and a four-byte readme, so every test begins with the same three
 * root entries. serviceWithServersDown wraps the run's client in a Ktor plugin that throws
 * IOException for any request whose path starts with a prefix and counts those requests in
 * downTries. Tests use it to force failover, or total failure, without changing the service.
 */
package com.norvitix.lib.driver.x123

import com.norvitix.lib.driver.DriveRun
import com.norvitix.lib.driver.ErrorServerException
import com.norvitix.lib.driver.FileMd5
import com.norvitix.lib.driver.files
import com.norvitix.lib.driver.auth
import com.norvitix.lib.driver.model.Auth2Token
import com.norvitix.lib.driver.util.IMD5
import io.ktor.client.plugins.api.createClientPlugin
import io.ktor.http.encodedPath
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir
import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path
import kotlin.random.Random

class X123ServiceTest {
    @TempDir
    lateinit var dir: Path
    lateinit var run: DriveRun
    /**
     * Rebuilt before every test on the fresh run's client; tests that need other behaviour build
     * their own X123Service instead.
     */
    lateinit var service: X123Service

    @BeforeEach
    fun start() {
        // The seeded tree is docs, music and readme.md; the listing, reuse and size checks below
        // all depend on it.
        Files.createDirectories(dir.resolve("docs"))
        Files.createDirectories(dir.resolve("music"))
        // "# hi" is four bytes, which listsPageByPage checks as fileLength and
        // reuseAndErrorReplies uploads again as copy.md.
        Files.writeString(dir.resolve("readme.md"), "# hi")
        run = DriveRun(dir)
        service = X123Service(9, auth, run.client, FileMd5)
    }

    @AfterEach
    fun stop() = run.close()

    /**
     * JUnit builds a new test instance per test method by default, so the count starts at 0 in
     * each test, but it is shared by every service built with serviceWithServersDown inside one
     * test.
     */
    private var downTries = 0

    /** A service whose upload servers under [downPrefix] cannot be reached; counts the tries. */
    private fun serviceWithServersDown(downPrefix: String) = X123Service(9, auth, run.client {
        // onRequest runs before the request goes out, so a refused path never reaches the drive,
        // and each refusal bumps the counter exactly once.
        install(createClientPlugin("ServersDown") {
            onRequest { request, _ ->
                if (request.url.encodedPath.startsWith(downPrefix)) {
                    downTries++
                    throw IOException("${request.url} is down")
                }
            }
        })
    }, FileMd5)

    @Test
    fun listsPageByPage() = runBlocking {
        // With a page size of 2, the first page holds the two folders, and the cursor returned
        // alongside it is the fileId of the last entry on that page.
        val (first, next) = service.getFolderFiles(null, false, 2, null)
        val page = files(first.files)
        assertEquals(listOf("/docs", "/music"), page.map { it.filePath })
        assertEquals(page[1].fileId, next)
        // With the second argument true and room for three entries, only the two folders come
        // back, so the flag keeps the file out.
        assertEquals(listOf("/docs", "/music"), files(service.getFolderFiles(null, true, 3, null).first.files).map { it.filePath })
        // Passing the earlier cursor resumes after /music; readme.md comes back alone, and the
        // null cursor marks the last page.
        val (second, end) = service.getFolderFiles(null, false, 2, next)
        assertEquals(listOf("readme.md"), files(second.files).map { it.fileName })
        assertEquals(4L, files(second.files)[0].fileLength)
        assertFalse(files(second.files)[0].isDirectory)
        assertNull(end)
    }

    @Test
    fun uploadsInSlicesFailingOverToTheNextServer() = runBlocking {
        // A fixed seed makes the 150 KiB payload the same on every run, so the count of refused
        // requests below stays stable.
        val bytes = Random(7).nextBytes(150 * 1024)
        val musicId = run.standIn.folder.id("music").toString()
        // Only servers under /upload-a/ are refused, so the upload can succeed only by moving on
        // to another server.
        val fileId = serviceWithServersDown("/upload-a/").uploadFile(run.localFile("big.bin", bytes), musicId, null).getOrThrow()
        assertArrayEquals(bytes, Files.readAllBytes(dir.resolve("music/big.bin")))
        assertEquals(run.standIn.folder.id("music/big.bin").toString(), fileId)
        // Every request that went to a refused server is counted; this file size yields exactly
        // three.
        assertEquals(3, downTries)
    }

    @Test
    fun createsAFolderOrReusesOneOfTheSameName() = runBlocking {
        // "/" and "" both name the root here, and a second create with a name that already exists
        // returns the existing folder's id rather than failing.
        val made = service.createFolder("/", null, "new").getOrThrow()
        assertTrue(Files.isDirectory(dir.resolve("new")))
        assertEquals("/new", made.filePath)
        assertEquals(made.fileId, service.createFolder("", null, "new").getOrThrow().fileId)
        val docsId = run.standIn.folder.id("docs").toString()
        // A nested create takes the parent's id together with its path; the returned path is the
        // parent path plus the new name.
        assertEquals("/docs/inner", service.createFolder(docsId, "/docs", "inner").getOrThrow().filePath)
        assertTrue(Files.isDirectory(dir.resolve("docs/inner")))
    }

    @Test
    fun reuseAndErrorReplies() = runBlocking {
        // Bytes the drive already holds are not sent again: the create reply names the new file.
        val copyId = serviceWithServersDown("/upload-").uploadFile(run.localFile("copy.md", "# hi".toByteArray()), "0", null)
        assertEquals(run.standIn.folder.id("copy.md").toString(), copyId.getOrThrow())
        // Zero refused requests shows that no slice request was made at all, even though every
        // upload path was down.
        assertEquals(0, downTries)
        // Every upload path is refused, so the failure comes back inside the Result as the
        // plugin's IOException rather than being thrown.
        val allDown = serviceWithServersDown("/upload-").uploadFile(run.localFile("x.bin", ByteArray(10)), "0", null)
        assertTrue(allDown.exceptionOrNull() is IOException)
        // The counter was still 0 after the reuse case, so both refused requests belong to this
        // upload.
        assertEquals(2, downTries)
        // Each slice matches its own MD5, but the joined file does not match the etag sent to create.
        val lying = X123Service(9, auth, run.client, object : IMD5 {
            override fun md5(filePath: String) = "0".repeat(32)
        })
        val failed = lying.uploadFile(run.localFile("bad.bin", ByteArray(10)), "0", null)
        // The create step's rejection surfaces as an ErrorServerException carrying the server's
        // code.
        assertEquals(2, (failed.exceptionOrNull() as ErrorServerException).code)
        // A rejected create leaves no file behind on disk.
        assertFalse(Files.exists(dir.resolve("bad.bin")))
        val stranger = X123Service(9, Auth2Token("wrong", "Bearer"), run.client, FileMd5)
        // getFolderFiles throws on a bad token, while createFolder and uploadFile return the error
        // inside a Result.
        assertEquals(401, assertThrows<ErrorServerException> { stranger.getFolderFiles(null, false, 5, null) }.code)
        assertTrue(stranger.createFolder("/", null, "x").exceptionOrNull() is ErrorServerException)
        // A blank folder name is refused with IllegalArgumentException, wrapped in the Result like
        // the other failures.
        assertTrue(service.createFolder("/", null, " ").exceptionOrNull() is IllegalArgumentException)
    }
}

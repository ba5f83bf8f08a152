/*
 * Runs BaiduDriveService against the local drive server that DriveRun starts over a fresh
 * temporary folder for each test. The client from DriveRun sends the service's requests to that
 * server, and the token and MD5 helper come from DriveRun's file. The tests check paged listing, a
 * folder-only listing, the three-step upload and how error codes come back.
 */
package com.norvitix.lib.driver.baidu

import com.norvitix.lib.driver.DriveRun
import com.norvitix.lib.driver.ErrorResponseException
import com.norvitix.lib.driver.FileMd5
import com.norvitix.lib.driver.files
import com.norvitix.lib.driver.auth
import com.norvitix.lib.driver.model.Auth2Token
import com.norvitix.lib.driver.util.IMD5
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

/** 007's own BaiduDriveService (its copy comes before 005's) on the drive stand-in. */
class OlderBaiduDriveServiceTest {
    /**
     * JUnit gives each test a new folder, so an upload in one test is not seen by another.
     */
    @TempDir
    lateinit var dir: Path
    lateinit var run: DriveRun
    lateinit var service: BaiduDriveService

    /**
     * The tree and the server are rebuilt before every test and torn down after it.
     */
    @BeforeEach
    fun start() {
        Files.createDirectories(dir.resolve("docs/sub"))
        Files.writeString(dir.resolve("docs/a.txt"), "alpha")
        Files.writeString(dir.resolve("readme.md"), "# hi")
        run = DriveRun(dir)
        // 7 is the sourceId that shows up in file URLs, and FileMd5 hashes the real bytes.
        service = BaiduDriveService(7, auth, run.client, FileMd5)
    }

    @AfterEach
    fun stop() = run.close()

    @Test
    fun listsPageByPage() = runBlocking {
        // With a page size of 2, the root's two entries fill the first page, and next is "2", the
        // offset to start from on the next page.
        val (first, next) = service.getFolderFiles(null, false, 2, null)
        assertEquals(listOf("docs", "readme.md"), files(first.files).map { it.fileName })
        assertEquals("2", next)
        // Asking from offset 2 gives an empty page and a null token, which ends paging.
        val (rest, end) = service.getFolderFiles(null, false, 2, next)
        assertTrue(rest.files.isEmpty())
        assertNull(end)
        val docs = files(first.files)[0]
        assertTrue(docs.isDirectory)
        val sub = files(service.getFolderFiles(docs, true, 10, null).first.files).single()
        // Unlike WebDAV paths, a folder's filePath here has no trailing slash.
        assertEquals("/docs/sub", sub.filePath)
        assertTrue(sub.url.endsWith("fs_id=${sub.fileId}&sourceId=7"))
    }

    @Test
    fun uploadsInThreeSteps() = runBlocking {
        // The file is asked to go to /docs, but the test expects it in the app folder under apps/
        // on disk.
        val uploadId = service.uploadFile(run.localFile("new.txt", "fresh".toByteArray()), "/docs", null).getOrThrow()
        assertTrue(uploadId.isNotEmpty())
        assertEquals("fresh", Files.readString(dir.resolve("apps/PureMusic/new.txt")))
    }

    @Test
    fun errorRepliesBecomeExceptions() = runBlocking {
        val stranger = BaiduDriveService(7, Auth2Token("wrong", "Bearer"), run.client, FileMd5)
        // A wrong token makes the listing throw, carrying the server's code -6.
        assertEquals(-6, assertThrows<ErrorResponseException> { stranger.getFiles("/", null, 5, false) }.code)
        // The stand-in keeps the file only when the part matches the MD5 sent to precreate.
        val lying = BaiduDriveService(7, auth, run.client, object : IMD5 {
            override fun md5(filePath: String) = "0".repeat(32)
        })
        // The failure comes back as a Result with code 10, not as a thrown exception, and no file
        // is left behind.
        val failed = lying.uploadFile(run.localFile("bad.txt", "data".toByteArray()), "/", null)
        assertEquals(10, (failed.exceptionOrNull() as ErrorResponseException).code)
        assertFalse(Files.exists(dir.resolve("apps/PureMusic/bad.txt")))
    }
}

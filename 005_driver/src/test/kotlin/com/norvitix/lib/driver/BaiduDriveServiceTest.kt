/*
 * Tests BaiduDriveService against the local server that StandInRun starts, with source id 7, the
 * shared auth token, FileMd5 for whole-file hashes and the app folder name PureMusic. Listing
 * works by path and pages with a page-number string. Search matches names across the whole tree.
 * Detail accepts a path or the numeric fs id that a listing returns. An upload aimed at /docs
 * lands under apps/PureMusic instead, and createFolder returns a record while creating nothing on
 * disk. Errors arrive as ErrorResponseException carrying the server's errno, such as -6 for a bad
 * token.
 */
package com.norvitix.lib.driver

import com.norvitix.lib.driver.baidu.BaiduDriveService
import com.norvitix.lib.driver.model.Auth2Token
import com.norvitix.lib.driver.model.DriveFileInfo
import com.norvitix.lib.driver.model.SimpleDriveFile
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

class BaiduDriveServiceTest {
    @TempDir
    lateinit var dir: Path
    lateinit var run: StandInRun
    lateinit var service: BaiduDriveService

    @BeforeEach
    fun start() {
        run = StandInRun(dir)
        // The IMD5 passed here hashes the local file for precreate; errorRepliesBecomeExceptions
        // swaps in one that gives a wrong hash to show the upload being rejected.
        service = BaiduDriveService(7, auth, run.client, FileMd5, "PureMusic")
    }

    @AfterEach
    fun stop() = run.close()

    private fun names(files: List<Any>) = files.map { (it as DriveFileInfo).file.fileName }

    @Test
    fun browsesPageByPage() = runBlocking {
        val (first, next) = service.getFolderFiles(null, false, 2, null)
        assertEquals(listOf("docs", "music"), names(first.files))
        // next "2" names the second page, and null marks the end.
        assertEquals("2", next)
        val (second, last) = service.getFolderFiles(null, false, 2, next)
        assertEquals(listOf("readme.md"), names(second.files))
        assertNull(last)
        val docs = (first.files[0] as DriveFileInfo).file
        assertTrue(docs.isDirectory)
        val (inDocs, _) = service.getFolderFiles(docs, true, 10, null)
        val sub = (inDocs.files.single() as DriveFileInfo).file
        assertEquals("/docs/sub", sub.filePath)
        assertEquals("/docs", sub.parentFileId)
        // fileId here is the numeric fs id rather than the path, and the url ends with it and
        // sourceId 7.
        assertTrue(sub.url.endsWith("fs_id=${sub.fileId}&sourceId=7"))
    }

    @Test
    fun searchesByName() = runBlocking {
        // ".txt" matches a.txt and b.txt; pageSize 1 spreads them over pages 1 and 2.
        val (hits, next) = service.search(".txt", false, 1, null)
        assertEquals(listOf("/docs/a.txt"), hits.map { it.file.filePath })
        assertEquals("2", next)
        val (rest, end) = service.search(".txt", false, 1, next)
        assertEquals(listOf("b.txt"), rest.map { it.file.fileName })
        assertNull(end)
    }

    @Test
    fun detailByPathAndById() = runBlocking {
        val byPath = service.getFileDetail("/docs/b.txt").getOrThrow()
        assertEquals(6L, byPath.fileLength)
        assertFalse(byPath.isDirectory)
        // The fileId from the path lookup is accepted too, and maps back to the same path.
        val byId = service.getFileDetail(byPath.fileId).getOrThrow()
        assertEquals("/docs/b.txt", byId.filePath)
        // A missing path is a failed Result, not a throw.
        assertTrue(service.getFileDetail("/docs/none.txt").isFailure)
    }

    @Test
    fun uploadsIntoTheAppFolder() = runBlocking {
        val local = run.localFile("new.txt", "fresh bytes")
        // The target /docs does not decide where the bytes go; they are written under the app
        // folder, and a non-empty upload id comes back.
        val uploadId = service.uploadFile(local, "/docs", null).getOrThrow()
        assertTrue(uploadId.isNotEmpty())
        assertEquals("fresh bytes", Files.readString(dir.resolve("apps/PureMusic/new.txt")))
    }

    @Test
    fun createFolderIsALocalPlaceholder() = runBlocking {
        // A record named x under /docs comes back at once, and nothing appears on disk.
        val folder: SimpleDriveFile = service.createFolder("/docs", "d", "x").getOrThrow()
        assertEquals("x", folder.fileName)
        assertEquals("/docs", folder.parentFileId)
        assertFalse(Files.exists(dir.resolve("docs/x")))
    }

    @Test
    fun errorRepliesBecomeExceptions() = runBlocking {
        val stranger = BaiduDriveService(7, Auth2Token("wrong", "Bearer"), run.client, FileMd5, "PureMusic")
        // The rejected token yields -6, thrown by the listing and carried in getFileDetail's
        // failed Result.
        assertEquals(-6, assertThrows<ErrorResponseException> { stranger.getFolderFiles(null, false, 5, null) }.code)
        assertEquals(-6, (stranger.getFileDetail("1").exceptionOrNull() as ErrorResponseException).code)
        assertEquals(-9, assertThrows<ErrorResponseException> {
            // Listing a folder path the server lacks gives -9.
            service.getFolderFiles(SimpleDriveFile("x", 0, 0, 0, "/missing", "9", true, ""), false, 5, null)
        }.code)
        // The stand-in keeps the upload only when the part matches the MD5 sent to precreate.
        val lying = BaiduDriveService(7, auth, run.client, object : IMD5 {
            override fun md5(filePath: String) = "0".repeat(32)
        }, "PureMusic")
        // The IMD5 above returns a fixed hash that does not match the file's bytes.
        val failed = lying.uploadFile(run.localFile("bad.txt", "data"), "/", null)
        // The mismatch arrives as code 10 in a failed Result, and no file is left in the app
        // folder.
        assertEquals(10, (failed.exceptionOrNull() as ErrorResponseException).code)
        assertFalse(Files.exists(dir.resolve("apps/PureMusic/bad.txt")))
    }
}

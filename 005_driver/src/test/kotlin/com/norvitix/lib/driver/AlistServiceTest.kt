/*
 * Tests AlistService against the local server that StandInRun starts, reached through a
 * WebDAVToken whose url points at that server's /alist path with the admin/secret login the server
 * accepts. The service logs in once per user and url and keeps the token in the shared
 * AlistService.tokens map; the error test shows a stale entry being dropped after a 401. Paths
 * serve as file ids. Paging uses a page-number string that is null on the last page. Other tests
 * cover search scope, detail by path, upload of a non-ASCII name and repeated folder creation.
 */
package com.norvitix.lib.driver

import com.norvitix.lib.driver.alist.AlistService
import com.norvitix.lib.driver.model.DriveFileInfo
import com.norvitix.lib.driver.model.WebDAVToken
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

class AlistServiceTest {
    @TempDir
    lateinit var dir: Path
    lateinit var run: StandInRun
    lateinit var token: WebDAVToken
    lateinit var service: AlistService

    @BeforeEach
    fun start() {
        run = StandInRun(dir)
        // The user and password equal those passed to DriveStandIn, and port is the one the server
        // picked in StandInRun.
        token = WebDAVToken("http://127.0.0.1:${run.port}/alist", "admin", "secret")
        service = AlistService(5, token, run.client)
    }

    @AfterEach
    fun stop() = run.close()

    private fun names(files: List<Any>) = files.map { (it as DriveFileInfo).file.fileName }

    @Test
    fun browsesPageByPage() = runBlocking {
        // The root holds three entries; with pageSize 2 the next value "2" names the second page,
        // and that page returns null.
        val (first, next) = service.getFolderFiles(null, false, 2, null)
        assertEquals(listOf("docs", "music"), names(first.files))
        assertEquals("2", next)
        val (second, last) = service.getFolderFiles(null, false, 2, next)
        assertEquals(listOf("readme.md"), names(second.files))
        assertNull(last)
        val docs = (first.files[0] as DriveFileInfo).file
        val (dirsOnly, _) = service.getFolderFiles(docs, true, 10, null)
        val sub = (dirsOnly.files.single() as DriveFileInfo).file
        assertEquals("/docs/sub", sub.fileId)
        assertEquals("/docs", sub.parentFileId)
        // The url carries the source id, the URL-encoded path and a modified value; only its
        // prefix is fixed, so only the start is checked.
        assertTrue(sub.url.startsWith("${token.url}?sourceId=5&path=%2Fdocs%2Fsub&modified=20"))
        // A page of plain files still leads on to the folders after it.
        val (noDirs, more) = service.getFolderFiles(docs, true, 2, null)
        // With onlyDirs and pageSize 2, page 1 holds a.txt and b.txt, which are both filtered out,
        // so the page is empty yet still hands on a next value.
        assertEquals(emptyList<String>(), names(noDirs.files))
        assertEquals(listOf("sub"), names(service.getFolderFiles(docs, true, 2, more).first.files))
        // getFilesWithNext reports the same next page "2" for /docs.
        assertEquals("2", service.getFilesWithNext("/docs", true, null, 2).second)
    }

    @Test
    fun searchesByNameAndScope() = runBlocking {
        // Names containing "u" across the tree are /docs/sub and then /music; pageSize 1 puts one
        // on each page, with next "2" and then null.
        val (hits, next) = service.search("u", false, 1, null)
        assertEquals(listOf("/docs/sub"), hits.map { it.file.filePath })
        assertEquals("2", next)
        val (rest, end) = service.search("u", false, 1, next)
        assertEquals(listOf("/music"), rest.map { it.file.filePath })
        assertNull(end)
        // With scope true only folders come back: docs, sub and music, while song.flac is left out
        // although it contains s.
        assertEquals(listOf("docs", "sub", "music"), service.search("s", true, 10, null).first.map { it.file.fileName })
    }

    @Test
    fun detailOfOnePath() = runBlocking {
        // The trailing slash is trimmed: the id comes back as /docs/b.txt with parent /docs, and
        // its length is the six bytes of "bravo!".
        val file = service.getFileDetail("/docs/b.txt/").getOrThrow()
        assertEquals("/docs/b.txt", file.fileId)
        assertEquals("/docs", file.parentFileId)
        assertEquals(6L, file.fileLength)
        // This server answers a missing path with code 500.
        assertEquals(500, (service.getFileDetail("/nope").exceptionOrNull() as ErrorResponseException).code)
    }

    @Test
    fun uploadsWithAFilePathHeader() = runBlocking {
        // The result is the string "200", and the non-ASCII name reaches disk unchanged.
        assertEquals("200", service.uploadFile(run.localFile("über.txt", "umlaut"), "/docs", null).getOrThrow())
        assertEquals("umlaut", Files.readString(dir.resolve("docs/über.txt")))
    }

    @Test
    fun createsAFolderOnceAndReusesIt() = runBlocking {
        // Parent path plus name gives the id /docs/new, and the new folder's url ends with an
        // empty modified value.
        val made = service.createFolder("/docs", null, "new").getOrThrow()
        assertTrue(Files.isDirectory(dir.resolve("docs/new")))
        assertEquals("/docs/new", made.fileId)
        assertEquals("/docs", made.parentFileId)
        assertTrue(made.url.endsWith("&modified="))
        // Creating the folder again succeeds with the same path instead of failing on the existing
        // folder.
        val again = service.createFolder("/docs", null, "new").getOrThrow()
        assertEquals("/docs/new", again.fileId)
    }

    @Test
    fun logsInOnceAndReadsTheUser() = runBlocking {
        // getUserInfo logs in, and the token is stored under "admin-" plus the url; createToken
        // then returns that cached value.
        val user = service.getUserInfo()
        assertEquals("admin", user.username)
        val cached = AlistService.tokens["admin-${token.url}"]
        assertEquals(cached, service.createToken())
    }

    @Test
    fun errorRepliesBecomeExceptions() = runBlocking {
        val wrong = AlistService(5, WebDAVToken(token.url, "admin", "guess"), run.client)
        // A wrong password surfaces as IllegalStateException carrying the server's message, not as
        // ErrorResponseException.
        assertEquals("username or pwd error", assertThrows<IllegalStateException> { wrong.getUserInfo() }.message)
        // A token the server no longer knows is dropped, and the next call logs in again.
        AlistService.tokens["admin-${token.url}"] = "stale"
        // The stale token gets 401 and its entry is removed, so the retry below logs in again and
        // lists the root's three entries.
        assertEquals(401, assertThrows<ErrorResponseException> { service.getFiles("/", false, null, 10) }.code)
        assertNull(AlistService.tokens["admin-${token.url}"])
        assertEquals(3, service.getFiles("/", false, null, 10).size)
        val guest = AlistService(5, WebDAVToken(token.url, "", ""), run.client)
        // Empty credentials get 401 from search.
        assertEquals(401, assertThrows<ErrorResponseException> { guest.search("a", false, 10, null) }.code)
        // A file path given as the parent makes creation fail.
        assertTrue(service.createFolder("/readme.md", null, "x").isFailure)
    }
}

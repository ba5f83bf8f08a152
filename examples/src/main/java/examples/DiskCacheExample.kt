/*
 * Builds a DiskCache whose index, files and spans all live in one folder, puts a ktor CIO client
 * and the local proxy in front of it, and fetches one URL twice through the proxy. Control runs
 * straight down main: open the SQLite index, start the proxy, build the cache, get the proxy URL,
 * then fetch. The database connection is shared through the ConnectionProvider and is closed only
 * after the client.
 */
package examples

import androidx.sqlite.driver.bundled.BundledSQLiteDriver
import com.norvitix.lib.cache.core.DiskCache
import com.norvitix.lib.cache.file.ProxyManager
import com.norvitix.lib.cache.file.UrlRewriter
import com.norvitix.lib.cache.source.sqlite.ConnectionProvider
import com.norvitix.lib.cache.util.CancelToken
import com.norvitix.lib.okhttp.OkHttpDataSource
import io.ktor.client.HttpClient
import io.ktor.client.engine.cio.CIO
import io.ktor.client.request.get
import io.ktor.client.statement.bodyAsBytes
import java.nio.file.Files
import java.nio.file.Path
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient

/**
 * Media cache: `url [folder]` starts the local proxy with the disk cache in folder (a new temporary
 * one by default), fetches url twice through the proxy and prints both sizes and whether the
 * second came from the cache.
 */
fun main(args: Array<String>) = runBlocking {
    val url = args[0]
    val dir = args.getOrNull(1)?.let { Path.of(it) } ?: Files.createTempDirectory("disk-cache")
    // A folder given as an argument may not exist yet; createDirectories makes it and does nothing
    // if it already exists.
    Files.createDirectories(dir)
    val db = BundledSQLiteDriver().open(dir.resolve("index.db").toString())
    val client = HttpClient(CIO)
    ProxyManager.start(client, "127.0.0.1")
    val cache = DiskCache.Builder()
        .setDirectory(dir.resolve("files").toString())
        .setJournalDir(dir.resolve("spans").toString())
        .setMaxSize(1L shl 30)
        .setTimer(object : UrlRewriter {
            override fun transform(urlString: String) = urlString
        })
        .setKeyMapper(OkHttpDataSource.Builder(OkHttpClient()))
        .setEvictionPolicy(object : ConnectionProvider {
            // Every call hands back the one connection opened above, so it must stay open until
            // main ends.
            override fun getConnection() = db
        })
        .setVerifier(object : CancelToken {})
        .build()
    val proxyUrl = cache.buildUrl(url, "/media").getOrThrow()
    println("proxy url: $proxyUrl")

    val first = client.get(proxyUrl).bodyAsBytes()
    println("first fetch: ${first.size} bytes")
    // This is checked after the first body has been read in full and before the second request is
    // sent.
    val fromCache = cache.isCached(url)
    val second = client.get(proxyUrl).bodyAsBytes()
    println("second fetch: ${second.size} bytes, from the cache: $fromCache, same bytes: ${first.contentEquals(second)}")
    client.close()
    db.close()
}

package examples

import com.norvitix.lib.driver.DriveService
import com.norvitix.lib.driver.adrive.AliDriveService
import com.norvitix.lib.driver.alist.AlistService
import com.norvitix.lib.driver.baidu.BaiduDriveService
import com.norvitix.lib.driver.dropbox.DropboxDriveService
import com.norvitix.lib.driver.getJson
import com.norvitix.lib.driver.google.GoogleDriveService
import com.norvitix.lib.driver.model.Auth2Token
import com.norvitix.lib.driver.model.DriveFileInfo
import com.norvitix.lib.driver.model.SimpleDriveFile
import com.norvitix.lib.driver.model.SimpleDriveFileData
import com.norvitix.lib.driver.model.WebDAVToken
import com.norvitix.lib.driver.util.IMD5
import com.norvitix.lib.driver.x115.X115Service
import io.ktor.client.HttpClient
import io.ktor.client.engine.cio.CIO
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.serialization.kotlinx.json.json
import kotlinx.coroutines.runBlocking
import stubs.LocalHosts
import java.nio.file.Files
import java.nio.file.Paths
import java.security.MessageDigest

private object FileMd5 : IMD5 {
    override fun md5(filePath: String) =
        MessageDigest.getInstance("MD5").digest(Files.readAllBytes(Paths.get(filePath))).joinToString("") { "%02x".format(it) }
}

/**
 * Cloud drives: `service port folderId file [token]` builds the service (baidu, ali, alist, dropbox,
 * google or 115) on a client that sends its hosts to the drive stand-in on 127.0.0.1:port, uploads
 * the local file into the folder, then prints the folder's entries page by page. The folder id is a
 * path for baidu, alist and dropbox, a file id for ali and google ("root") and 115 ("0"). Baidu
 * uploads into /apps/examples; AList signs in as admin/admin, the stand-in's default user.
 */
fun main(args: Array<String>) = runBlocking {
    val (name, port, folderId, file) = args
    val token = Auth2Token(args.getOrElse(4) { "token" }, "Bearer")
    val client = HttpClient(CIO) {
        install(ContentNegotiation) { json(getJson()) }
        install(LocalHosts) { this.port = port.toInt() }
    }
    val service: DriveService = when (name) {
        "baidu" -> BaiduDriveService(1, token, client, FileMd5, "examples")
        "ali" -> AliDriveService(1, token, client)
        "alist" -> AlistService(1, WebDAVToken("http://127.0.0.1:$port/alist", "admin", "admin"), client)
        "dropbox" -> DropboxDriveService(1, token, client)
        "google" -> GoogleDriveService(1, token, client)
        "115" -> X115Service(1, token, client, "examples")
        else -> error("unknown service $name")
    }
    val driveId = (service as? AliDriveService)?.getDefaultDriveInfo()?.default_drive_id
    println("uploaded ${service.uploadFile(file, folderId, driveId).getOrThrow()}")
    val folder = SimpleDriveFile(folderId, 0, 0, 0, folderId, folderId, true, "", extendId1 = driveId)
    var offset: String? = null
    do {
        @Suppress("UNCHECKED_CAST")
        val (data, next) = service.getFolderFiles(folder, false, 50, offset) as Pair<SimpleDriveFileData, String?>
        for (entry in data.files) {
            val f = (entry as? DriveFileInfo)?.file ?: entry as SimpleDriveFile
            println("${if (f.isDirectory) "d" else "-"} ${f.fileLength} ${f.fileId} ${f.filePath ?: f.fileName}")
        }
        offset = next
    } while (!offset.isNullOrEmpty())
    client.close()
}

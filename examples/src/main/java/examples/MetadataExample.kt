// Audio metadata reader (012_metadata): prints the stream facts and tags of a local file or an
// http(s) URL through OpenTagger, which picks the reader by the suffix (the path's, unless given).
// Arguments: path-or-URL [suffix]
package examples

import com.norvitix.lib.metadata.OpenTagger
import com.norvitix.lib.metadata.ReaderProperties
import com.norvitix.lib.metadata.model.StringTagField
import com.norvitix.lib.metadata.source.FileSource
import io.ktor.client.HttpClient
import io.ktor.client.engine.cio.CIO
import java.io.File
import java.io.IOException
import kotlinx.coroutines.runBlocking

fun main(args: Array<String>) = runBlocking {
    require(args.isNotEmpty()) { "usage: path-or-URL [suffix]" }
    val target = args[0]
    val suffix = args.getOrNull(1) ?: target.substringBefore('?').substringAfterLast('.')
    val result = if (target.startsWith("http://") || target.startsWith("https://")) {
        HttpClient(CIO).use { client -> OpenTagger.read(suffix, target, client, ReaderProperties()) }
    } else {
        val source = try {
            FileSource(target)
        } catch (error: IOException) {
            println("failed: $error")
            return@runBlocking
        }
        try {
            OpenTagger.read(suffix, source, ReaderProperties(sourceLength = File(target).length()))
        } finally {
            source.source.close()
        }
    }
    val info = result.getOrElse { error ->
        println("failed: $error")
        return@runBlocking
    }
    info.streamInfo.run {
        println("${info.type}: $sampleRate Hz, $channelCount channels, $bitsPerSample bits, $sampleCount samples, $duration ms, $bitRate kbps")
    }
    println("tag: ${info.tag.tagType}")
    for (field in info.tag.all) {
        println(if (field is StringTagField) "  ${field.fieldId.name}: ${field.value}" else "  $field")
    }
}

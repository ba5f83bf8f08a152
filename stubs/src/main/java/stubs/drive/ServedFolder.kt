// Stand-in plumbing, not product code: the local folder that the drive stand-in serves as every
// drive's root, with one stable numeric id per relative path ("" is the root, id 0).
package stubs.drive

import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.attribute.BasicFileAttributes

class ServedFolder(val root: Path) {
    private val ids = HashMap<String, Long>().apply { put("", 0L) }
    private val paths = HashMap<Long, String>().apply { put(0L, "") }

    @Synchronized
    fun id(rel: String): Long = ids.getOrPut(rel) { (ids.size.toLong()).also { paths[it] = rel } }

    /** Relative path of an id handed out before, or null. */
    @Synchronized
    fun rel(id: Long): String? = paths[id]

    fun file(rel: String): Path = if (rel.isEmpty()) root else root.resolve(rel)

    fun exists(rel: String) = Files.exists(file(rel))

    fun isDir(rel: String) = Files.isDirectory(file(rel))

    fun name(rel: String) = rel.substringAfterLast('/')

    fun parent(rel: String) = rel.substringBeforeLast('/', "")

    fun child(parent: String, name: String) = if (parent.isEmpty()) name else "$parent/$name"

    fun size(rel: String): Long = if (isDir(rel)) 0L else Files.size(file(rel))

    fun created(rel: String): Long = attributes(rel).creationTime().toMillis()

    fun modified(rel: String): Long = attributes(rel).lastModifiedTime().toMillis()

    private fun attributes(rel: String) = Files.readAttributes(file(rel), BasicFileAttributes::class.java)

    /** Children of a folder sorted by name, or null when rel is no folder. */
    fun children(rel: String): List<String>? {
        if (!isDir(rel)) return null
        return Files.list(file(rel)).use { s -> s.map { child(rel, it.fileName.toString()) }.toList() }
            .sortedBy { name(it) }
    }

    /** Every entry below rel, depth first, each folder's children sorted by name. */
    fun walk(rel: String = ""): List<String> =
        children(rel).orEmpty().flatMap { listOf(it) + if (isDir(it)) walk(it) else emptyList() }

    fun write(rel: String, bytes: ByteArray) {
        Files.createDirectories(file(parent(rel)))
        Files.write(file(rel), bytes)
    }

    fun mkdirs(rel: String) {
        Files.createDirectories(file(rel))
    }

    /** name itself when free in parent, else "stem (n).ext" with the first free n. */
    fun freeName(parent: String, name: String): String {
        if (!exists(child(parent, name))) return name
        val stem = name.substringBeforeLast('.')
        val ext = if (name.contains('.')) "." + name.substringAfterLast('.') else ""
        return generateSequence(1) { it + 1 }.map { "$stem ($it)$ext" }.first { !exists(child(parent, it)) }
    }

    /** "/a/b/" or "a/b" as the relative path "a/b". */
    fun relOf(apiPath: String) = apiPath.trim('/')
}

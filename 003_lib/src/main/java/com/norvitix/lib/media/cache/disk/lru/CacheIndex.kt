package com.norvitix.lib.media.cache.disk.lru

import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import okio.BufferedSink
import okio.ByteString.Companion.encodeUtf8
import okio.FileSystem
import okio.Path
import okio.buffer

/**
 * An LRU index of entries of valueCount files each, under directory. Files are named after the
 * SHA-1 of the key and the value index ("<sha1>.<i>"); an edit writes "<sha1>.<i>.tmp" files and a
 * commit moves them in place. The journal lists the entries in order of use, so the order
 * survives a restart. Once the files exceed maxSize, the least recently used entries are removed
 * on context.
 */
class CacheIndex(
    private val fileSystem: FileSystem,
    private val directory: Path,
    context: CoroutineContext,
    private val maxSize: Long,
    appVersion: Int,
    private val valueCount: Int,
) {

    private val header = "CacheIndex $VERSION $appVersion $valueCount"
    private val journalFile = directory / JOURNAL
    private val entries = LinkedHashMap<String, Entry>(0, 0.75f, true)
    private val scope = CoroutineScope(context)
    private lateinit var journal: BufferedSink
    private var size = 0L
    private var redundantLines = 0

    init {
        fileSystem.createDirectories(directory)
        if (fileSystem.exists(journalFile)) {
            val lines = fileSystem.read(journalFile) { generateSequence { readUtf8Line() }.toList() }
            if (lines.firstOrNull() == header) {
                for (line in lines.drop(1)) {
                    val (op, name) = line.split(' ', limit = 2).takeIf { it.size == 2 } ?: continue
                    when (op) {
                        CLEAN -> entries.getOrPut(name) { Entry(name) }
                        READ -> entries[name]
                        REMOVE -> entries.remove(name)
                    }
                }
            }
        }
        // Entries with a missing file are dropped, and so are files of no entry (unfinished edits).
        for (entry in entries.values.toList()) {
            if ((0 until valueCount).all { fileSystem.exists(entry.path(it)) }) {
                entry.readable = true
                entry.size = entry.measure()
                size += entry.size
            } else {
                entries.remove(entry.name)
            }
        }
        for (path in fileSystem.list(directory)) {
            if (path != journalFile && path.name.substringBefore('.') !in entries) {
                fileSystem.delete(path)
            }
        }
        rebuildJournal()
        trim()
    }

    /**
     * The committed entry of key, now the most recently used, or null.
     */
    @Synchronized
    fun get(key: String): CacheSpan? {
        val entry = entries[nameOf(key)]
        if (entry == null || !entry.readable) return null
        writeLine(READ, entry.name)
        return CacheSpan(entry.name)
    }

    fun getSpan(key: String): CacheSpan? = get(key)

    /**
     * An editor for key, or null while another edit of key is open.
     */
    @Synchronized
    fun edit(key: String): Editor? {
        val entry = entries.getOrPut(nameOf(key)) { Entry(nameOf(key)) }
        if (entry.editor != null) return null
        return Editor(entry.name).also { entry.editor = it }
    }

    /**
     * Removes the entry of key and its files; false when there is none or it is being edited.
     */
    @Synchronized
    fun remove(key: String): Boolean {
        val entry = entries[nameOf(key)] ?: return false
        if (entry.editor != null) return false
        removeEntry(entry)
        return true
    }

    private fun removeEntry(entry: Entry) {
        for (i in 0 until valueCount) {
            fileSystem.delete(entry.path(i))
        }
        size -= entry.size
        entries.remove(entry.name)
        writeLine(REMOVE, entry.name)
    }

    @Synchronized
    private fun complete(editor: Editor, success: Boolean) {
        val entry = entries.getValue(editor.name)
        entry.editor = null
        for (i in 0 until valueCount) {
            val dirty = editor.getPath(i)
            if (success && fileSystem.exists(dirty)) {
                fileSystem.atomicMove(dirty, entry.path(i))
            } else {
                fileSystem.delete(dirty)
            }
        }
        if (!success) {
            if (!entry.readable) entries.remove(entry.name)
            return
        }
        if ((0 until valueCount).all { fileSystem.exists(entry.path(it)) }) {
            entry.readable = true
            size -= entry.size
            entry.size = entry.measure()
            size += entry.size
            writeLine(CLEAN, entry.name)
            if (size > maxSize) scope.launch { trim() }
        } else {
            removeEntry(entry)
        }
    }

    @Synchronized
    private fun trim() {
        for (entry in entries.values.toList()) {
            if (size <= maxSize) break
            if (entry.readable && entry.editor == null) removeEntry(entry)
        }
    }

    private fun writeLine(op: String, name: String) {
        journal.writeUtf8("$op $name\n").flush()
        if (++redundantLines >= 2000 && redundantLines >= entries.size) rebuildJournal()
    }

    private fun rebuildJournal() {
        if (::journal.isInitialized) journal.close()
        val temp = directory / "$JOURNAL.tmp"
        fileSystem.write(temp) {
            writeUtf8("$header\n")
            for (entry in entries.values) {
                if (entry.readable) writeUtf8("$CLEAN ${entry.name}\n")
            }
        }
        fileSystem.atomicMove(temp, journalFile)
        journal = fileSystem.appendingSink(journalFile).buffer()
        redundantLines = 0
    }

    private fun nameOf(key: String) = key.encodeUtf8().sha1().hex()

    private inner class Entry(val name: String) {
        var readable = false
        var editor: Editor? = null
        var size = 0L

        fun path(index: Int): Path = directory / "$name.$index"

        fun measure(): Long = (0 until valueCount).sumOf { fileSystem.metadata(path(it)).size ?: 0L }
    }

    /**
     * The files of a committed entry: getPath, getFile and getFilePath give the same path.
     */
    inner class CacheSpan internal constructor(private val name: String) {
        fun getPath(index: Int): Path = directory / "$name.$index"

        fun getFile(index: Int): Path = getPath(index)

        fun getFilePath(index: Int): Path = getPath(index)
    }

    /**
     * Writes the files of an entry: commit makes them the entry's files, abort drops them.
     */
    inner class Editor internal constructor(internal val name: String) {
        fun getPath(index: Int): Path = directory / "$name.$index.tmp"

        fun getFile(index: Int): Path = getPath(index)

        fun commit() = complete(this, true)

        fun abort() = complete(this, false)
    }

    companion object {
        private const val JOURNAL = "journal"
        private const val VERSION = 1
        private const val CLEAN = "CLEAN"
        private const val READ = "READ"
        private const val REMOVE = "REMOVE"
    }
}

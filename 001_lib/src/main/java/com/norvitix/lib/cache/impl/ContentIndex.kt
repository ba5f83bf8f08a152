package com.norvitix.lib.cache.impl

import com.norvitix.lib.io.CacheFile
import okio.FileSystem
import okio.Path.Companion.toPath
import okio.buffer
import java.io.IOException

/**
 * Each key's id and metadata, kept by a Storage: by default the file "content.index" in the
 * cache folder. Span files name their key by id, so the ids must be stored before the files.
 */
class ContentIndex(private val storage: Storage) {

    constructor(cacheDir: CacheFile) : this(FileStorage(cacheDir))

    /**
     * Where the contents (id, key and metadata; no spans) are kept.
     */
    interface Storage {
        @Throws(IOException::class)
        fun initialize(uid: Long)

        @Throws(IOException::class)
        fun load(): List<CachedContent>

        @Throws(IOException::class)
        fun store(contents: Collection<CachedContent>)
    }

    private val contents = HashMap<String, CachedContent>()
    private val keys = HashMap<Int, String>()
    private var changed = false

    @Throws(IOException::class)
    fun initialize(uid: Long) {
        storage.initialize(uid)
        for (content in storage.load()) {
            contents[content.key()] = content
            keys[content.id()] = content.key()
        }
    }

    fun keyForId(id: Int): String? = keys[id]

    operator fun get(key: String): CachedContent? = contents[key]

    /**
     * The content of key, added with a new id when missing.
     */
    operator fun get(key: String, reason: String): CachedContent {
        return contents.getOrPut(key) {
            val id = (keys.keys.maxOrNull() ?: -1) + 1
            keys[id] = key
            changed = true
            CachedContent(id, key)
        }
    }

    fun values(): Collection<CachedContent> = contents.values

    /**
     * Removes the content of key when it has no span and no locked range.
     */
    fun remove(key: String, reason: String) {
        val content = contents[key] ?: return
        if (content.isEmpty() && content.isUnlocked()) {
            contents.remove(key)
            keys.remove(content.id())
            changed = true
        }
    }

    /**
     * Drops every content with no span.
     */
    fun commit() {
        for (key in contents.keys.toList()) {
            remove(key, "commit")
        }
    }

    @Throws(IOException::class)
    fun store(reason: String) {
        if (changed) {
            storage.store(contents.values)
            changed = false
        }
    }

    fun applyMutations(key: String, mutations: ContentMetadataMutations) {
        get(key, "applyMutations").applyMutations(mutations)
        changed = true
    }

    fun getMetadata(key: String): ContentMetadata = contents[key]?.metadata() ?: ContentMetadata.EMPTY

    /**
     * Version, count, then per content: id, key, metadata entries (name, bytes). Written to a
     * temporary file first and moved over the old one.
     */
    private class FileStorage(cacheDir: CacheFile) : Storage {

        private val file = "${cacheDir.path()}/$FILE_NAME".toPath()
        private val temp = "${cacheDir.path()}/$FILE_NAME.tmp".toPath()
        private val fileSystem = FileSystem.SYSTEM

        override fun initialize(uid: Long) {}

        override fun load(): List<CachedContent> {
            if (!fileSystem.exists(file)) {
                return emptyList()
            }
            return fileSystem.source(file).buffer().use { source ->
                if (source.readInt() != VERSION) {
                    throw IOException("Unknown content index version")
                }
                List(source.readInt()) {
                    val id = source.readInt()
                    val key = source.readUtf8(source.readInt().toLong())
                    val metadata = HashMap<String, ByteArray>()
                    repeat(source.readInt()) {
                        val name = source.readUtf8(source.readInt().toLong())
                        metadata[name] = source.readByteArray(source.readInt().toLong())
                    }
                    CachedContent(id, key, ContentMetadata(metadata))
                }
            }
        }

        override fun store(contents: Collection<CachedContent>) {
            fileSystem.sink(temp).buffer().use { sink ->
                sink.writeInt(VERSION)
                sink.writeInt(contents.size)
                for (content in contents) {
                    sink.writeInt(content.id())
                    writeBytes(sink, content.key().encodeToByteArray())
                    val entries = content.metadata().entries()
                    sink.writeInt(entries.size)
                    for ((name, value) in entries) {
                        writeBytes(sink, name.encodeToByteArray())
                        writeBytes(sink, value)
                    }
                }
            }
            fileSystem.atomicMove(temp, file)
        }

        private fun writeBytes(sink: okio.BufferedSink, bytes: ByteArray) {
            sink.writeInt(bytes.size)
            sink.write(bytes)
        }
    }

    companion object {
        private const val FILE_NAME = "content.index"
        private const val VERSION = 1

        /**
         * True for this index's own files in the cache folder.
         */
        fun isIndexFile(name: String): Boolean = name.startsWith(FILE_NAME)
    }
}

package com.norvitix.lib.cache

import com.norvitix.lib.kmp.file.KFile
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.File
import java.io.IOException

/**
 * Keys, their ids and their metadata, kept in the file [INDEX_FILE] of the cache folder. It is read
 * when constructed and written by [store].
 */
class ContentIndex(cacheDir: KFile) {

    private val file = File(cacheDir.getAbsolutePath(), INDEX_FILE)
    private val contents = HashMap<String, ContentInfo>()

    init {
        if (file.exists()) {
            DataInputStream(file.inputStream().buffered()).use { input ->
                repeat(input.readInt()) {
                    val id = input.readInt()
                    val key = input.readUTF()
                    val metadata = HashMap<String, ByteArray>()
                    repeat(input.readInt()) {
                        val name = input.readUTF()
                        metadata[name] = ByteArray(input.readInt()).also { input.readFully(it) }
                    }
                    contents[key] = ContentInfo(id, key, BinaryMap(metadata))
                }
            }
        }
    }

    /** The index file sits in the cache folder, so the folder's uid is not needed to find it. */
    fun setUid(uid: Long) {
    }

    fun get(key: String): ContentInfo? = contents[key]

    fun getOrAdd(key: String, reason: String): ContentInfo = contents.getOrPut(key) {
        val id = (contents.values.maxOfOrNull { it.id() } ?: -1) + 1
        ContentInfo(id, key, BinaryMap.empty())
    }

    fun getKeyForId(id: Int): String? = contents.values.firstOrNull { it.id() == id }?.key()

    fun values(): Collection<ContentInfo> = contents.values

    /** Drops the key when it has no span and no locked range. */
    fun removeIfEmpty(key: String, reason: String) {
        val content = contents[key] ?: return
        if (content.isEmpty() && content.isUnlocked()) {
            contents.remove(key)
        }
    }

    fun removeEmpty() {
        for (key in contents.keys.toList()) {
            removeIfEmpty(key, "removeEmpty")
        }
    }

    fun applyMetadata(key: String, mutations: ContentMetadataMutations) {
        val content = getOrAdd(key, "applyMetadata")
        content.setMetadata(content.metadata().edit(mutations))
    }

    fun getMetadata(key: String): ContentMetadata = contents[key]?.metadata() ?: BinaryMap.empty()

    /** Writes a temporary file, then moves it over the index file. */
    @Throws(IOException::class)
    fun store(reason: String) {
        val temp = File(file.parentFile, "$INDEX_FILE.tmp")
        DataOutputStream(temp.outputStream().buffered()).use { output ->
            output.writeInt(contents.size)
            for (content in contents.values) {
                output.writeInt(content.id())
                output.writeUTF(content.key())
                val entries = content.metadata().entries()
                output.writeInt(entries.size)
                for ((name, value) in entries) {
                    output.writeUTF(name)
                    output.writeInt(value.size)
                    output.write(value)
                }
            }
        }
        if (!temp.renameTo(file)) {
            throw IOException("Failed to store content index: $file")
        }
    }

    companion object {
        const val INDEX_FILE = "content.index"

        fun isInternal(name: String): Boolean = name.startsWith(INDEX_FILE)
    }
}

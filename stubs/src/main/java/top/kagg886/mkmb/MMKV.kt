// Stand-in for the MMKV binding (top.kagg886.mkmb), which no served repository has: only the members
// 009_kv calls. One store per ID, shared inside the process; typed values kept in a file
// <root>/<id>.kv, rewritten on every change. The root is the system property mmkv.root, else ~/.mmkv.
package top.kagg886.mkmb

import java.io.File
import java.io.ObjectInputStream
import java.io.ObjectOutputStream
import java.nio.file.Files
import java.nio.file.StandardCopyOption

class MMKV private constructor(private val file: File) {
    private val values: LinkedHashMap<String, Any> = if (file.exists()) {
        @Suppress("UNCHECKED_CAST")
        ObjectInputStream(file.inputStream().buffered()).use { it.readObject() as LinkedHashMap<String, Any> }
    } else {
        linkedMapOf()
    }

    fun allKeys(): List<String> = synchronized(this) { values.keys.toList() }

    fun exists(key: String): Boolean = synchronized(this) { key in values }

    fun getBoolean(key: String): Boolean = get(key) as? Boolean ?: false
    fun getInt(key: String): Int = get(key) as? Int ?: 0
    fun getLong(key: String): Long = get(key) as? Long ?: 0L
    fun getFloat(key: String): Float = get(key) as? Float ?: 0f
    fun getDouble(key: String): Double = get(key) as? Double ?: 0.0
    fun getString(key: String): String = get(key) as? String ?: ""

    fun set(key: String, value: Boolean) = put(key, value)
    fun set(key: String, value: Int) = put(key, value)
    fun set(key: String, value: Long) = put(key, value)
    fun set(key: String, value: Float) = put(key, value)
    fun set(key: String, value: Double) = put(key, value)
    fun set(key: String, value: String) = put(key, value)

    fun remove(key: String) = synchronized(this) {
        values.remove(key)
        save()
    }

    fun clear() = synchronized(this) {
        values.clear()
        save()
    }

    private fun get(key: String): Any? = synchronized(this) { values[key] }

    private fun put(key: String, value: Any) = synchronized(this) {
        values[key] = value
        save()
    }

    // Writes a new file beside the old one, then moves it over, so a crash leaves one whole file.
    private fun save() {
        file.parentFile.mkdirs()
        val tmp = File(file.path + ".tmp")
        ObjectOutputStream(tmp.outputStream().buffered()).use { it.writeObject(values) }
        Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
    }

    companion object {
        private val stores = HashMap<File, MMKV>()

        internal fun open(id: String): MMKV = synchronized(stores) {
            val root = System.getProperty("mmkv.root") ?: File(System.getProperty("user.home"), ".mmkv").path
            val file = File(root, "$id.kv").absoluteFile
            stores.getOrPut(file) { MMKV(file) }
        }
    }
}

fun MMKV.Companion.mmkvWithID(id: String): MMKV = open(id)

package examples

import com.norvitix.lib.kmp.kv.MMKVObservableSettings

/**
 * Key-value settings: `name key=value ...` stores each pair as a string in the settings named
 * `name`, then prints every key and value that store holds. The store's folder is `-Dmmkv.root`.
 */
fun main(args: Array<String>) {
    val pairs = args.drop(1).map { it.split("=", limit = 2) }
    pairs.firstOrNull { it.size < 2 }?.let { return println("not a key=value pair: ${it[0]}") }
    val settings = MMKVObservableSettings(args[0])
    for ((key, value) in pairs) {
        settings.putString(key, value)
    }
    for (key in settings.keys.sorted()) {
        println("$key=${settings.getStringOrNull(key)}")
    }
}

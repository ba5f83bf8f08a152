package examples

import com.norvitix.lib.kmp.kv.MMKVObservableSettings

/**
 * Key-value settings: `name key=value ...` stores each pair as a string in the settings named
 * `name`, then prints every key and value that store holds. The store's folder is `-Dmmkv.root`.
 */
fun main(args: Array<String>) {
    val settings = MMKVObservableSettings(args[0])
    for (pair in args.drop(1)) {
        val (key, value) = pair.split("=", limit = 2)
        settings.putString(key, value)
    }
    for (key in settings.keys.sorted()) {
        println("$key=${settings.getStringOrNull(key)}")
    }
}

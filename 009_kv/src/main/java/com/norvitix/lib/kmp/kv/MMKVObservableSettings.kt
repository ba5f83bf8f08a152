/*
 * Adapts an MMKV store to the ObservableSettings interface by reading and writing typed values
 * through it and notifying in-process listeners after each put or remove. Each typed add*Listener
 * method wraps its callback in an untyped one, stores it with its default in a per-key map, and
 * returns a handle that can later remove itself from that map. Reads check that the key exists
 * first, so a missing key yields the caller's default or null. Listeners only see changes made
 * through this instance's put and remove methods.
 */
package com.norvitix.lib.kmp.kv

import com.russhwolf.settings.ObservableSettings
import com.russhwolf.settings.SettingsListener
import top.kagg886.mkmb.MMKV
import top.kagg886.mkmb.mmkvWithID

class MMKVObservableSettings(val mmkv: MMKV): ObservableSettings {

    /**
     * Listeners per key, in registration order. MMKVSettingsListener instances remove themselves
     * from this same map.
     */
    private val listeners = hashMapOf<String, ArrayList<MMKVSettingsListener>>()

    /**
     * Opens the store through mmkvWithID with the given name and delegates to the primary
     * constructor.
     */
    constructor(name: String): this(MMKV.mmkvWithID(name))

    override val keys: Set<String>
        get() = HashSet(mmkv.allKeys())

    override val size: Int
        get() = mmkv.allKeys().size

    private fun addListener(
        key: String,
        defaultValue: Any?,
        callback: (Any?) -> Unit): SettingsListener {
        // Creates the key's list on its first registration; the list stays in the map even after
        // all of its listeners deactivate.
        val keyListeners = listeners.getOrPut(key) {
            arrayListOf()
        }
        // The handle gets the whole map rather than this list, so deactivate looks the key up
        // again when it runs.
        return MMKVSettingsListener(key, defaultValue, callback, listeners).also {
            keyListeners.add(it)
        }
    }

    override fun addBooleanListener(
        key: String,
        defaultValue: Boolean,
        callback: (Boolean) -> Unit
    ): SettingsListener {
        // The cast relies on notifyListener passing either a Boolean from putBoolean or the stored
        // default; a value of another type put under the same key would throw ClassCastException
        // here.
        return addListener(key, defaultValue) { value ->
            (value as Boolean).let(callback)
        }
    }

    override fun addBooleanOrNullListener(key: String, callback: (Boolean?) -> Unit): SettingsListener {
        // Registers null as the default, so a remove on this key calls the callback with null
        // instead of a fallback value.
        return addListener(key, null) { value ->
            if (value != null) {
                (value as Boolean).let(callback)
            } else {
                callback(null)
            }
        }
    }

    override fun addDoubleListener(
        key: String,
        defaultValue: Double,
        callback: (Double) -> Unit
    ): SettingsListener {
        return addListener(key, defaultValue) { value ->
            (value as Double).let(callback)
        }
    }

    override fun addDoubleOrNullListener(key: String, callback: (Double?) -> Unit): SettingsListener {
        return addListener(key, null) { value ->
            if (value != null) {
                (value as Double).let(callback)
            } else {
                callback(null)
            }
        }
    }

    override fun addFloatListener(
        key: String,
        defaultValue: Float,
        callback: (Float) -> Unit
    ): SettingsListener {
        return addListener(key, defaultValue) { value ->
            (value as Float).let(callback)
        }
    }

    override fun addFloatOrNullListener(key: String, callback: (Float?) -> Unit): SettingsListener {
        return addListener(key, null) { value ->
            if (value != null) {
                (value as Float).let(callback)
            } else {
                callback(null)
            }
        }
    }

    override fun addIntListener(
        key: String,
        defaultValue: Int,
        callback: (Int) -> Unit
    ): SettingsListener {
        return addListener(key, defaultValue) { value ->
            (value as Int).let(callback)
        }
    }

    override fun addIntOrNullListener(key: String, callback: (Int?) -> Unit): SettingsListener {
        return addListener(key, null) { value ->
            if (value != null) {
                (value as Int).let(callback)
            } else {
                callback(null)
            }
        }
    }

    override fun addLongListener(
        key: String,
        defaultValue: Long,
        callback: (Long) -> Unit
    ): SettingsListener {
        return addListener(key, defaultValue) { value ->
            (value as Long).let(callback)
        }
    }

    override fun addLongOrNullListener(key: String, callback: (Long?) -> Unit): SettingsListener {
        return addListener(key, null) { value ->
            if (value != null) {
                (value as Long).let(callback)
            } else {
                callback(null)
            }
        }
    }

    override fun addStringListener(
        key: String,
        defaultValue: String,
        callback: (String) -> Unit
    ): SettingsListener {
        return addListener(key, defaultValue) { value ->
            (value as String).let(callback)
        }
    }

    override fun addStringOrNullListener(
        key: String,
        callback: (String?) -> Unit
    ): SettingsListener {
        return addListener(key, null) { value ->
            if (value != null) {
                (value as String).let(callback)
            } else {
                callback(null)
            }
        }
    }

    override fun clear() {
        mmkv.clear()
    }

    override fun getBoolean(key: String, defaultValue: Boolean): Boolean {
        // mmkv.getBoolean is called without a default, so a missing key is handled here by
        // checking hasKey first.
        if (!hasKey(key)) {
            return defaultValue
        }
        return mmkv.getBoolean(key)
    }

    override fun getBooleanOrNull(key: String): Boolean? {
        return if (hasKey(key)) {
            // The key is known to exist at this point, so the false is never returned, although
            // getBoolean repeats the hasKey check.
            getBoolean(key, false)
        } else {
            null
        }
    }

    override fun getDouble(key: String, defaultValue: Double): Double {
        if (!hasKey(key)) {
            return defaultValue
        }
        return mmkv.getDouble(key)
    }

    override fun getDoubleOrNull(key: String): Double? {
        return if (hasKey(key)) {
            // As with the other OrNull getters, 0.0 is only a placeholder, because getDouble is
            // reached only when the key exists.
            getDouble(key, 0.0)
        } else {
            null
        }
    }

    override fun getFloat(key: String, defaultValue: Float): Float {
        if (!hasKey(key)) {
            return defaultValue
        }
        return mmkv.getFloat(key)
    }

    override fun getFloatOrNull(key: String): Float? {
        return if (hasKey(key)) {
            getFloat(key, 0.0f)
        } else {
            null
        }
    }

    override fun getInt(key: String, defaultValue: Int): Int {
        if (!hasKey(key)) {
            return defaultValue
        }
        return mmkv.getInt(key)
    }

    override fun getIntOrNull(key: String): Int? {
        return if (hasKey(key)) {
            getInt(key, 0)
        } else {
            null
        }
    }

    override fun getLong(key: String, defaultValue: Long): Long {
        if (!hasKey(key)) {
            return defaultValue
        }
        return mmkv.getLong(key)
    }

    override fun getLongOrNull(key: String): Long? {
        return if (hasKey(key)) {
            getLong(key, 0L)
        } else {
            null
        }
    }

    override fun getString(key: String, defaultValue: String): String {
        if (!hasKey(key)) {
            return defaultValue
        }
        return mmkv.getString(key)
    }

    override fun getStringOrNull(key: String): String? {
        return if (hasKey(key)) {
            // Unlike the other OrNull getters, this reads the store directly and skips the second
            // existence check.
            mmkv.getString(key)
        } else {
            null
        }
    }

    override fun hasKey(key: String): Boolean {
        return mmkv.exists(key)
    }

    override fun putBoolean(key: String, value: Boolean) {
        // Writing before notifying means a callback that reads this key through the settings
        // already sees the new value.
        mmkv.set(key, value)
        notifyListener(key, value)
    }

    override fun putDouble(key: String, value: Double) {
        mmkv.set(key, value)
        notifyListener(key, value)
    }

    override fun putFloat(key: String, value: Float) {
        mmkv.set(key, value)
        notifyListener(key, value)
    }

    override fun putInt(key: String, value: Int) {
        mmkv.set(key, value)
        notifyListener(key, value)
    }

    override fun putLong(key: String, value: Long) {
        mmkv.set(key, value)
        notifyListener(key, value)
    }

    override fun putString(key: String, value: String) {
        mmkv.set(key, value)
        notifyListener(key, value)
    }

    override fun remove(key: String) {
        mmkv.remove(key)
        // Passing null tells notifyListener that the key was removed rather than written.
        notifyListener(key, null)
    }

    // A null value means the key was removed; listeners then get their own default, if any.
    // A copy is walked, so a callback may deactivate or add listeners of this key.
    private fun notifyListener(key: String, value: Any?) {
        // Callbacks run one after another on the calling thread, in registration order, before put
        // or remove returns.
        listeners[key]?.toList()?.forEach { listener ->
            if (value != null) {
                listener.callback.invoke(value)
            } else {
               // For example, a listener added with addIntListener(key, 5) is called with 5 after
               // remove(key), and an Int OrNull listener is called with null.
               if (listener.defaultValue != null) {
                   listener.callback.invoke(listener.defaultValue)
               } else {
                   listener.callback.invoke(null)
               }
            }
        }
    }

}

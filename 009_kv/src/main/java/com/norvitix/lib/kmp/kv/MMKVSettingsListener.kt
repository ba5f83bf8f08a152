/*
 * Handle returned when a listener is added; calling deactivate removes it from its key's list in
 * the shared map.
 */
package com.norvitix.lib.kmp.kv

import com.russhwolf.settings.SettingsListener

class MMKVSettingsListener(
    private val key: String,
    val defaultValue: Any?,
    val callback: (Any?)->Unit,
    private val listeners: HashMap<String, ArrayList<MMKVSettingsListener>>
): SettingsListener {
    override fun deactivate() {
        listeners[key]?.remove(this)
    }
}

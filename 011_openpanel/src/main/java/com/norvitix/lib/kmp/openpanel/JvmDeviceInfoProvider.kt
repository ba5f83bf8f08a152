/*
 * Builds the device properties that OpenPanel reports on a desktop JVM: OS version, brand, model,
 * screen size, and the optional app version and build number. The fixed part is computed once, on
 * first use, and then reused. Each call to getDefaultProperties adds a language entry when one
 * resolves.
 */
package com.norvitix.lib.kmp.openpanel

import java.awt.GraphicsEnvironment
import java.util.Locale

internal class JvmDeviceInfoProvider(
    private val appVersion: String?,
    private val buildNumber: String?,
    private val modelProvider: (() -> String?)?,
    private val languageProvider: (() -> String?)?,
) : OpenPanelDeviceInfoProvider {
    /**
     * Lazy, so system properties and the display are read only once; LinkedHashMap keeps the keys
     * in insertion order.
     */
    private val cachedProperties: Map<String, Any> by lazy {
        val properties = LinkedHashMap<String, Any>(8)
        val osName = System.getProperty("os.name")?.trim().orEmpty()
        val osVersion = System.getProperty("os.version")?.trim().orEmpty()
        val osArch = System.getProperty("os.arch")?.trim().orEmpty()
        if (osVersion.isNotEmpty()) {
            properties["__osVersion"] = osVersion
        }
        // For example, "Mac OS X" gives "Apple", "Linux" stays "Linux", and an empty name gives
        // "Desktop".
        properties["__brand"] = when {
            osName.contains("mac", ignoreCase = true) -> "Apple"
            osName.isNotEmpty() -> osName
            else -> "Desktop"
        }
        // If modelProvider is blank or throws, the name and architecture are joined instead, for
        // example "Linux-amd64".
        properties["__model"] = runCatching { modelProvider?.invoke() }
            .getOrNull()
            ?.takeIf { it.isNotBlank() }
            ?: listOf(osName, osArch)
                .filter { it.isNotEmpty() }
                .joinToString("-")
                .ifEmpty { "Desktop" }

        // Display errors are swallowed and a headless JVM skips the lookup, so the screen keys are
        // simply left out.
        runCatching {
            if (!GraphicsEnvironment.isHeadless()) {
                val displayMode = GraphicsEnvironment.getLocalGraphicsEnvironment()
                    .defaultScreenDevice
                    .displayMode
                if (displayMode.width > 0) {
                    properties["__screenWidth"] = displayMode.width
                }
                if (displayMode.height > 0) {
                    properties["__screenHeight"] = displayMode.height
                }
            }
        }
        appVersion?.let { properties["__version"] = it }
        buildNumber?.let { properties["__buildNumber"] = it }
        properties
    }

    override fun getDefaultProperties(): Map<String, Any> {
        // If the language is null, blank or fails to resolve, the shared cached map is returned
        // unchanged.
        val language = runCatching { languageProvider?.invoke() ?: Locale.getDefault().toLanguageTag() }
            .getOrNull()
            ?.trim()
            ?.takeIf { it.isNotEmpty() }
            ?: return cachedProperties
        // The map is copied so the cached map never holds the language key.
        val properties = LinkedHashMap<String, Any>(cachedProperties.size + 1)
        properties.putAll(cachedProperties)
        properties["language"] = language
        return properties
    }
}

/*
 * Supplies default analytics properties on the JVM, built from system properties, the local screen
 * and values the caller passes in. Device properties are computed once, on the first request, and
 * then reused. Language is read again on every call. When it is non-empty, it is merged into a
 * fresh copy of the map. Otherwise the cached map is returned as is.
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
     * Evaluated only once, so the model provider runs at most one time and its result, or the
     * fallback, stays fixed for this object's lifetime.
     */
    private val cachedProperties: Map<String, Any> by lazy {
        buildMap {
            val os = System.getProperty("os.name").orEmpty().trim()
            val osVersion = System.getProperty("os.version").orEmpty().trim()
            val osArch = System.getProperty("os.arch").orEmpty().trim()

            if (osVersion.isNotEmpty()) {
                put("__osVersion", osVersion)
            }

            put(
                "__brand",
                when {
                    // Checked before the generic case, so "Mac OS X" gives the brand "Apple"
                    // instead of the raw OS name.
                    os.contains("mac", ignoreCase = true) -> "Apple"
                    os.isNotEmpty() -> os
                    else -> "Desktop"
                },
            )
            put(
                "platform",
                when {
                    os.contains("mac", ignoreCase = true) -> "macos"
                    os.contains("win", ignoreCase = true) -> "windows"
                    // "nux" matches Linux and "nix" matches Unix-style names; for example, "Linux"
                    // gives "linux".
                    os.contains("nux", ignoreCase = true) || os.contains("nix", ignoreCase = true) -> "linux"
                    else -> "desktop"
                },
            )

            // Falls back to "<os>-<arch>" when no usable model is supplied or the provider fails
            put(
                "__model",
                runCatching { modelProvider?.invoke() }.getOrNull()?.takeIf(String::isNotBlank) ?: listOf(os, osArch).filter { it.isNotEmpty() }.joinToString("-")
                    .ifEmpty { "Desktop" },
            )

            // Screen size is best effort; failures are ignored
            runCatching {
                // Headless JVMs skip the display query entirely, and zero or negative dimensions
                // are dropped instead of reported.
                if (!GraphicsEnvironment.isHeadless()) {
                    val displayMode = GraphicsEnvironment.getLocalGraphicsEnvironment()
                        .defaultScreenDevice
                        .displayMode
                    if (displayMode.width > 0) {
                        put("__screenWidth", displayMode.width)
                    }
                    if (displayMode.height > 0) {
                        put("__screenHeight", displayMode.height)
                    }
                }
            }

            // A null value leaves the key out completely.
            appVersion?.let { put("__version", it) }
            buildNumber?.let { put("__buildNumber", it) }
        }
    }

    override fun getDefaultProperties(): Map<String, Any> {
        val language = runCatching {
            // A null provider result falls back to the default locale tag, such as "en-US"; an
            // exception yields no language key.
            languageProvider?.invoke() ?: Locale.getDefault().toLanguageTag()
        }.getOrNull()
            ?.trim()
            ?.takeIf(String::isNotEmpty)

        if (language == null) {
            return cachedProperties
        }

        // Capacity makes room for the one extra entry, and the cached map itself is never
        // modified.
        return buildMap(cachedProperties.size + 1) {
            putAll(cachedProperties)
            put("language", language)
        }
    }
}

/*
 * Builds a JVM device-info provider and turns blank version and build strings into null, so those
 * keys are left out later.
 */
package com.norvitix.lib.kmp.openpanel

fun createJvmDeviceInfoProvider(
    appVersion: String? = null,
    buildNumber: String? = null,
    modelProvider: (() -> String?)? = null,
    languageProvider: (() -> String?)? = null,
): OpenPanelDeviceInfoProvider = JvmDeviceInfoProvider(
    appVersion = appVersion?.takeIf(String::isNotBlank),
    buildNumber = buildNumber?.takeIf(String::isNotBlank),
    modelProvider = modelProvider,
    languageProvider = languageProvider,
)

/*
 * Supplies a map of default properties through a single read-only property.
 */
package com.norvitix.lib.kmp.openpanel

interface OpenPanelDeviceInfoProvider {

    val defaultProperties: Map<String, Any?>

}

/*
 * Supplies a map of default properties through a single function.
 */
package com.norvitix.lib.kmp.openpanel

interface OpenPanelDeviceInfoProvider {

    fun getDefaultProperties(): Map<String, Any?>

}

/*
 * Network monitor that always reports the network as connected.
 */
package com.norvitix.lib.kmp.openpanel

class DefaultNetworkMonitor : NetworkMonitor {
    override fun isConnected(): Boolean = true
}

/*
 * Abstraction asked whether the network is currently connected.
 */
package com.norvitix.lib.kmp.openpanel

interface NetworkMonitor {
    fun isConnected(): Boolean
}

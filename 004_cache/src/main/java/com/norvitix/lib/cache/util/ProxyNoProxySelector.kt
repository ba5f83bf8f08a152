/*
 * Makes connections to one host and port go direct, without a proxy, and hands every other URI and
 * each connection failure to the wrapped default selector.
 */
package com.norvitix.lib.cache.util

import java.io.IOException
import java.net.Proxy
import java.net.ProxySelector
import java.net.SocketAddress
import java.net.URI

class ProxyNoProxySelector(
    private val defaultProxySelector: ProxySelector,
    private var hostToIgnore: String,
    private var portToIgnore: Int
) : ProxySelector() {

    companion object {
        private val noProxyList = listOf(Proxy.NO_PROXY)
    }

    override fun select(uri: URI): List<Proxy> {
        // Both values must match. A URI without an explicit port reports -1, so it matches only
        // when portToIgnore is -1.
        if (hostToIgnore == uri.host && portToIgnore == uri.port) {
            return noProxyList
        }
        return defaultProxySelector.select(uri)
    }

    override fun connectFailed(uri: URI, address: SocketAddress, failure: IOException) {
        defaultProxySelector.connectFailed(uri, address, failure)
    }
}

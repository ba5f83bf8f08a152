/*
 * Sends requests for the configured host and port with no proxy, and hands every other URI, and
 * every connection failure, to the wrapped selector.
 */
package com.norvitix.lib.proxy.error

import java.io.IOException
import java.net.Proxy
import java.net.ProxySelector
import java.net.SocketAddress
import java.net.URI

/**
 * Connects straight to host:port (the local proxy) and asks the delegate for every other address.
 */
class ProxySelectorWrapper(
    private val delegate: ProxySelector,
    private var host: String,
    private var port: Int,
) : ProxySelector() {

    fun setHost(host: String) {
        this.host = host
    }

    fun setPort(port: Int) {
        this.port = port
    }

    /**
     * Host and port must both match, so the same host on another port still goes to the delegate.
     */
    override fun select(uri: URI): List<Proxy> =
        if (uri.host == host && uri.port == port) listOf(Proxy.NO_PROXY) else delegate.select(uri)

    override fun connectFailed(uri: URI, address: SocketAddress, failure: IOException) =
        delegate.connectFailed(uri, address, failure)
}

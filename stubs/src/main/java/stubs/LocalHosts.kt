// Stand-in plumbing, not product code: a ktor client plugin that sends requests meant for real
// service hosts to a local stand-in server, as http://127.0.0.1:<port>/<host>/<path>?<query>,
// so the services keep their hosts and only the client they are handed changes.
package stubs

import io.ktor.client.plugins.api.createClientPlugin
import io.ktor.http.URLProtocol
import io.ktor.http.encodedPath

class LocalHostsConfig {
    var port: Int = 0

    /** Hosts to rewrite; empty means every host but 127.0.0.1 and localhost. */
    var hosts: Set<String> = emptySet()
}

val LocalHosts = createClientPlugin("LocalHosts", ::LocalHostsConfig) {
    val port = pluginConfig.port
    val hosts = pluginConfig.hosts
    onRequest { request, _ ->
        val host = request.url.host
        val listed = if (hosts.isEmpty()) host != "127.0.0.1" && host != "localhost" else host in hosts
        if (listed) {
            request.url.encodedPath = "/$host" + request.url.encodedPath.let { if (it.startsWith("/")) it else "/$it" }
            request.url.protocol = URLProtocol.HTTP
            request.url.host = "127.0.0.1"
            request.url.port = port
        }
    }
}

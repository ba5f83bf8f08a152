// Analytics client (010_openpanel): sends one track event per name on the command line to an
// OpenPanel server at apiUrl (the stand-in stubs.openpanel.OpenPanelServer, for one), then flushes.
// Events are kept in a SQLite file (-Dopenpanel.store, default openpanel-events.db in the temporary
// folder), so events a run could not send are sent, oldest first, by the next one.
// Arguments: apiUrl clientId eventName...
package examples

import com.norvitix.lib.kmp.openpanel.OpenPanel
import com.norvitix.lib.kmp.openpanel.createJvmDeviceInfoProvider
import com.norvitix.lib.kmp.openpanel.storage.createRoomOpenPanelEventStore
import io.ktor.client.engine.cio.CIO
import kotlinx.coroutines.runBlocking

fun main(args: Array<String>) {
    require(args.size >= 3) { "usage: apiUrl clientId eventName..." }
    val engine = CIO.create()
    val panel = OpenPanel(args[1]) {
        apiUrl = args[0]
        httpClientEngine = engine
        deviceInfoProvider = createJvmDeviceInfoProvider(appVersion = "1.0.0")
        eventStore = createRoomOpenPanelEventStore(
            System.getProperty("openpanel.store") ?: "${System.getProperty("java.io.tmpdir")}/openpanel-events.db"
        )
    }
    args.drop(2).forEach { name -> panel.track(name, mapOf("source" to "examples")) }
    val sent = runBlocking { panel.flushSuspend() }
    println(if (sent) "sent all queued events to ${args[0]}" else "not all events were sent; they stay queued")
    panel.close()
    engine.close()
}

/*
 * Collects mutable client settings with defaults, then `build(clientId)` turns them into an
 * immutable `OpenPanelOptions`. It trims strings, derives the track endpoint from the base URL,
 * turns blank optional values into null, clamps the numeric limits, and requires an HTTP engine.
 * Each builder makes its own default scope, logger, event store and network monitor.
 */
package com.norvitix.lib.kmp.openpanel

import com.norvitix.lib.kmp.openpanel.logger.DefaultOpenPanelLogger
import com.norvitix.lib.kmp.openpanel.logger.OpenPanelLogger
import com.norvitix.lib.kmp.openpanel.storage.InMemoryOpenPanelEventStore
import com.norvitix.lib.kmp.openpanel.storage.OpenPanelEventStore
import io.ktor.client.engine.HttpClientEngine
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

/** Builder for [OpenPanelOptions]. */
class OpenPanelOptionsBuilder {
    /** OpenPanel base URL. */
    var apiUrl: String = DEFAULT_OPENPANEL_API_URL

    /** Alias for [apiUrl]. */
    var baseUrl: String
        get() = apiUrl
        set(value) {
            // Both properties share one backing field, so whichever of `apiUrl` or `baseUrl` is
            // set last decides the URL.
            apiUrl = value
        }

    /** OpenPanel client secret. */
    var clientSecret: String? = null

    /** Origin; blank values are dropped on build. */
    var origin: String? = null

    /** User agent; blank values are dropped on build. */
    var userAgent: String? = null

    /** Client IP; blank values are dropped on build. */
    var ip: String? = null

    var waitForProfile: Boolean = false
    var filter: ((OpenPanelPayload) -> Boolean)? = null
    var disabled: Boolean = false
    var verbose: Boolean = false
    var globalProperties: Map<String, Any?> = emptyMap()
    var deviceInfoProvider: OpenPanelDeviceInfoProvider? = null
    var httpClientEngine: HttpClientEngine? = null

    /** Coroutine scope for background work. */
    var coroutineScope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    /**
     * Passed to the options as is, with no wrapping or check.
     */
    var logger: OpenPanelLogger = DefaultOpenPanelLogger()

    /** Defaults to an in-memory store. */
    var eventStore: OpenPanelEventStore = InMemoryOpenPanelEventStore()

    /**
     * Build raises values below 1 to 1, so 0 still keeps one event.
     */
    var maxStoredEvents: Int = DEFAULT_MAX_STORED_EVENTS

    /**
     * Build raises negative values to 0.
     */
    var retryCooldownMs: Long = DEFAULT_RETRY_COOLDOWN_MS

    /**
     * Build raises values below 1 to 1, so at least one attempt is allowed.
     */
    var maxRetries: Int = DEFAULT_MAX_RETRIES

    /**
     * Build raises negative values to 0.
     */
    var initialRetryDelayMs: Long = DEFAULT_INITIAL_RETRY_DELAY_MS

    var networkMonitor: NetworkMonitor = DefaultNetworkMonitor()

    var sdkName: String = DEFAULT_SDK_NAME
    var sdkVersion: String = DEFAULT_SDK_VERSION

    /**
     * The client ID is only trimmed, so a blank ID still builds.
     */
    internal fun build(clientId: String): OpenPanelOptions {
        val base = apiUrl.trim().trimEnd('/')
        val trackUrl = if (base.endsWith("/track")) base else "$base/track"
        val id = clientId.trim()
        // Whitespace-only secrets become null, the same as unset.
        val secret = clientSecret?.trim()?.takeIf { it.isNotEmpty() }
        val originValue = origin?.trim()?.takeIf { it.isNotEmpty() }
        val userAgentValue = userAgent?.trim()?.takeIf { it.isNotEmpty() }
        val ipValue = ip?.trim()?.takeIf { it.isNotEmpty() }
        // No engine is supplied by default, so build throws IllegalStateException until one is
        // set.
        val engine = checkNotNull(httpClientEngine) {
            "OpenPanelOptionsBuilder.httpClientEngine must be configured"
        }
        // `globalProperties.toMap()` copies the map, so later changes to the builder's map don't
        // reach built options.
        return OpenPanelOptions(
            clientId = id,
            clientSecret = secret,
            apiUrl = base,
            trackEndpointUrl = trackUrl,
            origin = originValue,
            userAgent = userAgentValue,
            ip = ipValue,
            waitForProfile = waitForProfile,
            filter = filter,
            disabled = disabled,
            verbose = verbose,
            globalProperties = globalProperties.toMap(),
            deviceInfoProvider = deviceInfoProvider,
            httpClientEngine = engine,
            coroutineScope = coroutineScope,
            logger = logger,
            eventStore = eventStore,
            maxStoredEvents = maxStoredEvents.coerceAtLeast(1),
            retryCooldownMs = retryCooldownMs.coerceAtLeast(0),
            maxRetries = maxRetries.coerceAtLeast(1),
            initialRetryDelayMs = initialRetryDelayMs.coerceAtLeast(0),
            networkMonitor = networkMonitor,
            sdkName = sdkName,
            sdkVersion = sdkVersion,
        )
    }
}

/*
 * Holds, in one immutable value, every setting the OpenPanel client takes: credentials, endpoints,
 * header values, event filtering, retry and storage limits, and the injected HTTP engine, scope,
 * logger, store and network monitor.
 */
package com.norvitix.lib.kmp.openpanel

import com.norvitix.lib.kmp.openpanel.logger.OpenPanelLogger
import com.norvitix.lib.kmp.openpanel.storage.OpenPanelEventStore
import io.ktor.client.engine.HttpClientEngine
import kotlinx.coroutines.CoroutineScope

/*
 * Starting values for `OpenPanelOptionsBuilder`; the numeric ones are still clamped when options
 * are built.
 */
const val DEFAULT_OPENPANEL_API_URL = "https://api.openpanel.dev"

const val DEFAULT_SDK_NAME = "kotlin"

const val DEFAULT_SDK_VERSION = "1.0.0"

const val DEFAULT_MAX_STORED_EVENTS = 2000

const val DEFAULT_RETRY_COOLDOWN_MS = 30_000L

const val DEFAULT_MAX_RETRIES = 2

const val DEFAULT_INITIAL_RETRY_DELAY_MS = 500L

/**
 * No field has a default, so callers must pass every value, with null allowed only for the
 * optional ones. Because this is a data class, copy() can vary a few fields, and equality compares
 * the filter lambda by reference.
 */
data class OpenPanelOptions(
    val clientId: String,
    val clientSecret: String?,

    val apiUrl: String,
    val trackEndpointUrl: String,

    val origin: String?,
    val userAgent: String?,
    val ip: String?,

    val waitForProfile: Boolean,
    val filter: ((OpenPanelPayload) -> Boolean)?,

    val disabled: Boolean,
    val verbose: Boolean,

    val globalProperties: Map<String, Any?>,

    val deviceInfoProvider: OpenPanelDeviceInfoProvider?,

    val httpClientEngine: HttpClientEngine,

    val coroutineScope: CoroutineScope,

    val logger: OpenPanelLogger,

    val eventStore: OpenPanelEventStore,

    val maxStoredEvents: Int,
    val retryCooldownMs: Long,
    val maxRetries: Int,
    val initialRetryDelayMs: Long,

    val networkMonitor: NetworkMonitor,

    val sdkName: String,
    val sdkVersion: String
)

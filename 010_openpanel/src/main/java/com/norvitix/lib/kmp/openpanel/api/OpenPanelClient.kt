/*
 * Builds the HTTP client and JSON settings used to call the OpenPanel API, and launches the two
 * background queue consumers. Every request carries the client id, SDK name and SDK version. The
 * secret, origin, client IP and user agent headers are added only when set in options. Each start
 * function passes this OpenPanel, its logger and its event store to the matching consumer inside
 * the configured coroutine scope, and returns the Job so the caller can cancel it.
 */
package com.norvitix.lib.kmp.openpanel.api

import com.norvitix.lib.kmp.openpanel.OpenPanel
import com.norvitix.lib.kmp.openpanel.OpenPanelOptions
import io.ktor.client.HttpClient
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.plugins.defaultRequest
import io.ktor.client.plugins.logging.LogLevel
import io.ktor.client.plugins.logging.Logging
import io.ktor.client.request.accept
import io.ktor.client.request.header
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.userAgent
import io.ktor.serialization.kotlinx.json.json
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import kotlin.time.Clock

internal const val STORE_FETCH_PAGE_SIZE = 50

/**
 * Unknown keys are ignored, so extra server fields do not break decoding. Nulls or unknown enum
 * values for fields with defaults fall back to the default, and null properties are left out when
 * encoding.
 */
internal val openPanelJson: Json = Json {
    isLenient = false
    ignoreUnknownKeys = true
    coerceInputValues = true
    explicitNulls = false
}

internal fun createOpenPanelHttpClient(
    options: OpenPanelOptions,
): HttpClient = HttpClient(options.httpClientEngine) {
    // Non-2xx responses do not throw, so callers must check the status themselves.
    expectSuccess = false
    defaultRequest {
        accept(ContentType.Application.Json)
        options.userAgent?.let { userAgent(it) }
        header("openpanel-client-id", options.clientId)
        options.clientSecret?.let { header("openpanel-client-secret", it) }
        options.origin?.let { header(HttpHeaders.Origin, it) }
        options.ip?.let { header("x-client-ip", it) }
        header("openpanel-sdk-name", options.sdkName)
        header("openpanel-sdk-version", options.sdkVersion)
    }
    install(Logging) {
        // Logging is installed but set to NONE, so nothing is logged.
        level = LogLevel.NONE
    }
    install(ContentNegotiation) {
        json(openPanelJson)
    }
}

internal fun nowEpochSeconds(): Long = Clock.System.now().epochSeconds

internal fun nowIsoTimestamp(): String = Clock.System.now().toString()

/**
 * 在配置的协程作用域中启动事件存储队列的消费协程
 */
internal fun OpenPanel.startStoreQueueConsumer(): Job {
    // The store and logger are read from options before launch, so the coroutine keeps these
    // instances.
    val eventStore = options.eventStore
    val logger = options.logger
    return options.coroutineScope.launch {
        storeQueueConsumer(this@startStoreQueueConsumer, logger, eventStore)
    }
}

/**
 * 在配置的协程作用域中启动事件上报队列的消费协程
 */
internal fun OpenPanel.startUploadQueueConsumer(): Job {
    val eventStore = options.eventStore
    val logger = options.logger
    return options.coroutineScope.launch {
        uploadQueueConsumer(this@startUploadQueueConsumer, logger, eventStore)
    }
}

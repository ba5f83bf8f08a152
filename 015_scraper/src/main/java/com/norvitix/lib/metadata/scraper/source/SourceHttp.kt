package com.norvitix.lib.metadata.scraper.source

import com.norvitix.lib.metadata.scraper.HttpException
import io.ktor.client.HttpClient
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.get
import io.ktor.client.statement.bodyAsText
import io.ktor.http.isSuccess
import kotlinx.serialization.json.Json
import kotlin.math.abs

/**
 * Decodes answers from their text, whatever content type the service sends.
 */
internal val sourceJson = Json { ignoreUnknownKeys = true }

/**
 * GETs [url] and returns the body text; a non-2xx status throws [HttpException].
 */
internal suspend fun HttpClient.getText(url: String, block: HttpRequestBuilder.() -> Unit = {}): String {
    val response = get(url, block)
    if (!response.status.isSuccess()) throw HttpException(response.status.value)
    return response.bodyAsText()
}

/**
 * The hit closest to [duration] (ms) and less than 10 s away from it, or the first hit when the
 * duration is unknown (null, zero or negative).
 */
internal fun <T> List<T>.closestTo(duration: Long?, durationOf: (T) -> Long): T? =
    if (duration == null || duration <= 0) firstOrNull()
    else filter { abs(durationOf(it) - duration) < 10_000L }.minByOrNull { abs(durationOf(it) - duration) }

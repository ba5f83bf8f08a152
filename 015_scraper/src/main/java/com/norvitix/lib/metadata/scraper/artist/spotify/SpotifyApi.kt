/*
 * Queries the Spotify search endpoint with a bearer token taken from SpotifyTokenStore and decodes
 * the reply as a SearchResponse. A missing token and any exception other than HttpException give
 * null, while a non-2xx status is thrown as HttpException to the caller.
 */
package com.norvitix.lib.metadata.scraper.artist.spotify

import com.norvitix.lib.metadata.scraper.HttpException

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.headers
import io.ktor.client.request.parameter
import io.ktor.client.request.url

/**
 * Spotify API client for the search endpoint.
 */
class SpotifyApi(
    private val httpClient: HttpClient,
    private val tokenStore: SpotifyTokenStore
) {

    suspend fun search(
        q: String,
        type: String,
        market: String?,
        limit: String,
        offset: String,
        include_external: String = "audio"
    ): SearchResponse? {
        try {
            // With no token, no request is sent and null is returned rather than an error.
            val token = tokenStore.getToken()?.access_token ?: return null

            val response = httpClient.get {
                url("https://api.spotify.com/v1/search")
                parameter("q", q)
                parameter("type", type)
                // When market is null the parameter is left out of the query entirely.
                if (market != null) {
                    parameter("market", market)
                }
                parameter("limit", limit)
                parameter("offset", offset)
                parameter("include_external", include_external)

                headers {
                    header("Authorization", "Bearer $token")
                    header("Accept-Language", "zh-CN,zh;q=0.9,en-US;q=0.8,en;q=0.7,zh-TW;q=0.6")
                }
            }
            // A body that fails to decode as SearchResponse throws inside the try and ends up as
            // null.
            if (response.status.value in 200..299) {
                return response.body()
            } else {
                // This is rethrown by the first catch, so callers can see the status code, unlike
                // network or decoding errors.
                throw HttpException(response.status.value)
            }
        } catch (e: HttpException) {
            throw e
        } catch (e: Exception) {
            return null
        }
    }
}

package com.norvitix.lib.metadata.scraper.artist.deezer

import com.norvitix.lib.metadata.scraper.HttpException
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.client.request.parameter

class DeezerApi(private val httpClient: HttpClient) {

    /**
     * Search an artist by name.
     * Throws [HttpException] on a non-2xx status; returns null on any other failure.
     */
    suspend fun searchArtist(q: String): DeezerResponse? {
        return try {
            val response = httpClient.get("https://api.deezer.com/search/artist") {
                parameter("q", q)
                // Only the top match is requested.
                parameter("limit", "1")
            }
            if (response.status.value !in 200..299) {
                throw HttpException(response.status.value)
            }
            response.body<DeezerResponse>()
        } catch (e: HttpException) {
            throw e
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Search tracks by query.
     * Throws [HttpException] on a non-2xx status; returns null on any other failure.
     */
    suspend fun searchTrack(q: String, limit: Int = 1): DeezerTrackResponse? {
        return try {
            val response = httpClient.get("https://api.deezer.com/search/track") {
                parameter("q", q)
                // limit is sent as given, with no range check here.
                parameter("limit", limit.toString())
            }
            if (response.status.value !in 200..299) {
                throw HttpException(response.status.value)
            }
            response.body<DeezerTrackResponse>()
        } catch (e: HttpException) {
            throw e
        } catch (e: Exception) {
            null
        }
    }
}

/*
 * Holds one Spotify client-credentials token. getToken returns the cached token while its expiry
 * time lies ahead. Otherwise it signs in with HTTP Basic credentials, decodes the answer with
 * sourceJson and stores the token together with an absolute expiry time. Any failure gives null
 * instead of an exception.
 */
package com.norvitix.lib.metadata.scraper.artist.spotify

import com.norvitix.lib.metadata.scraper.source.sourceJson
import io.ktor.client.HttpClient
import io.ktor.client.request.forms.submitForm
import io.ktor.client.request.header
import io.ktor.client.statement.bodyAsText
import io.ktor.http.isSuccess
import io.ktor.http.parameters
import kotlinx.serialization.Serializable
import kotlin.io.encoding.Base64

/**
 * The token answer; `expires_in` counts seconds from the moment the token was issued.
 */
@Serializable
data class SpotifyToken(
    val access_token: String,
    val token_type: String,
    val expires_in: Long
)

/**
 * Client-credentials token for the Spotify API, kept until it expires. The app credentials default
 * to the `spotify.clientId` / `spotify.clientSecret` system properties; without them, or when the
 * sign-in fails, [getToken] returns null.
 */
class SpotifyTokenStore(
    private val httpClient: HttpClient,
    private val clientId: String? = System.getProperty("spotify.clientId"),
    private val clientSecret: String? = System.getProperty("spotify.clientSecret")
) {
    /**
     * `token` and `expiresAt` are always set together; `expiresAt` holds epoch milliseconds and is
     * 0 until the first sign-in.
     */
    private var token: SpotifyToken? = null
    private var expiresAt = 0L

    suspend fun getToken(): SpotifyToken? {
        // Missing or empty credentials end the call here, before any request is sent.
        if (clientId.isNullOrEmpty() || clientSecret.isNullOrEmpty()) return null
        // A cached token is reused only while the clock is before expiresAt; after that a new
        // sign-in replaces it.
        token?.takeIf { System.currentTimeMillis() < expiresAt }?.let { return it }
        return try {
            val response = httpClient.submitForm(
                "https://accounts.spotify.com/api/token",
                parameters { append("grant_type", "client_credentials") }
            ) {
                // The Basic credentials are the base64 of "clientId:clientSecret"; for example,
                // "a:b" becomes "YTpi".
                header("Authorization", "Basic " + Base64.encode("$clientId:$clientSecret".encodeToByteArray()))
            }
            // A non-2xx answer returns null and leaves the cache untouched, so the next call tries
            // to sign in again.
            if (!response.status.isSuccess()) return null
            sourceJson.decodeFromString<SpotifyToken>(response.bodyAsText()).also {
                token = it
                // For example, `expires_in` 3600 puts expiresAt 3 600 000 ms after the current
                // time.
                expiresAt = System.currentTimeMillis() + it.expires_in * 1000
            }
        } catch (e: Exception) {
            // Network errors and decoding errors also end up here as null.
            null
        }
    }
}

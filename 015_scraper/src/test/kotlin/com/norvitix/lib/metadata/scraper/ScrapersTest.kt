/*
 * Runs the song, lyrics and artist-picture providers against MusicServicesStandIn through a CIO
 * client whose LocalHosts plugin gets the server's port. It checks duration matching, LRC output,
 * failures when nothing matches and failures on HTTP errors. One test instance serves every test,
 * so the server and the shared client start once and stop in @AfterAll. A second client built on
 * MockEngine answers 503 to every call except the Spotify sign-in.
 */
package com.norvitix.lib.metadata.scraper

import com.norvitix.lib.metadata.scraper.artist.spotify.SpotifyArtistProvider
import com.norvitix.lib.metadata.scraper.artist.spotifyweb.SpotifyArtistProviderWeb
import com.norvitix.lib.metadata.scraper.lyric.apple.AppleLyricsProvider
import com.norvitix.lib.metadata.scraper.lyric.qm.QMLyricsProvider
import com.norvitix.lib.metadata.scraper.song.apple.AppleSongInfoProvider
import com.norvitix.lib.metadata.scraper.song.kg.KuGouSongInfoProvider
import com.norvitix.lib.metadata.scraper.song.qm.QMSongInfoProvider
import com.norvitix.lib.metadata.scraper.song.spotifyweb.SpotifySongInfoProviderWeb
import com.norvitix.lib.metadata.scraper.source.apple.AppleMusicSource
import com.norvitix.lib.metadata.scraper.source.kg.KGSource
import com.norvitix.lib.metadata.scraper.source.model.Source
import com.norvitix.lib.metadata.scraper.source.qm.QqMusicSource
import io.ktor.client.HttpClient
import io.ktor.client.HttpClientConfig
import io.ktor.client.engine.HttpClientEngine
import io.ktor.client.engine.cio.CIO
import io.ktor.client.engine.mock.MockEngine
import io.ktor.client.engine.mock.respond
import io.ktor.client.engine.mock.respondError
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.http.HttpStatusCode
import io.ktor.serialization.kotlinx.json.json
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance
import stubs.LocalHosts
import stubs.music.MusicServicesStandIn

@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class ScrapersTest {
    private val standIn = MusicServicesStandIn()
    /**
     * This must run before the client is built, since the next line reads `port`.
     */
    private val port = standIn.start()
    private val client = client(CIO.create()) { install(LocalHosts) { port = this@ScrapersTest.port } }
    /**
     * The tokens let this Apple source reach the lyrics endpoint.
     */
    private val apple = AppleMusicSource(client, developerToken = standIn.appleDeveloperToken, mediaUserToken = standIn.appleMediaUserToken)
    /**
     * The expected lyrics; their [mm:ss.xx] stamps are the format lrcTime writes.
     */
    private val harbourLights = """
        [00:12.40]The ferries hum below the hill
        [00:18.75]And every window holds the tide
        [00:25.10]Harbour lights, stay with me
    """.trimIndent()

    /**
     * SpotifyTokenStore's default parameters read these properties when a store is built, and
     * without them getToken returns null before sending any request.
     */
    init {
        System.setProperty("spotify.clientId", "scraper-test")
        System.setProperty("spotify.clientSecret", "secret")
    }

    /**
     * Installs JSON content negotiation and then the caller's block, so one helper builds both the
     * local client and the mock client.
     */
    private fun client(engine: HttpClientEngine, block: HttpClientConfig<*>.() -> Unit = {}) =
        HttpClient(engine) {
            install(ContentNegotiation) { json(Json { ignoreUnknownKeys = true }) }
            block()
        }

    /**
     * The order must match the sources zipped in the first test: AM, QM, KG, SP. The Apple source
     * has no tokens, and searching needs none.
     */
    private fun songProviders(client: HttpClient) = listOf(
        AppleSongInfoProvider(AppleMusicSource(client)),
        QMSongInfoProvider(QqMusicSource(client)),
        KuGouSongInfoProvider(KGSource(client)),
        SpotifySongInfoProviderWeb(client)
    )

    @AfterAll
    fun stop() {
        // The client closes before the server it talks to is stopped.
        client.close()
        standIn.stop()
    }

    @Test
    fun songInfoPicksTheVersionClosestToTheDuration() = runBlocking {
        // Each provider is paired with the source it must report, and the provider name labels any
        // failed assertion.
        for ((provider, source) in songProviders(client).zip(listOf(Source.AM, Source.QM, Source.KG, Source.SP))) {
            // A wanted 262 500 is 500 ms from the expected 262 000 version, inside the 10 s
            // window.
            val song = provider.getInfo("", "Harbour Lights", "Nora Vale", 262_500).getOrThrow()
            assertEquals("Tidewater (Live)", song.album, provider.name)
            assertEquals(262_000, song.duration, provider.name)
            assertEquals(source, song.source, provider.name)
        }
        // With no duration the first hit is taken, and its URI must appear in `private` under
        // "spotifyUri".
        val spotify = SpotifySongInfoProviderWeb(client).getInfo("", "Harbour Lights", "Nora Vale", null).getOrThrow()
        assertEquals("spotify:track:1", spotify.private["spotifyUri"])
    }

    @Test
    fun lyricsComeBackAsLrc() = runBlocking {
        // Both lyric paths must produce exactly the same LRC text.
        assertEquals(harbourLights, AppleLyricsProvider(apple).getLyrics("", "Harbour Lights", "Nora Vale", 215_000, null).getOrThrow())
        assertEquals(harbourLights, QMLyricsProvider(QqMusicSource(client)).getLyrics("", "Harbour Lights", "Nora Vale", 215_000, null).getOrThrow())
    }

    @Test
    fun artistPicturesFromBothSpotifyClients() = runBlocking {
        assertEquals("http://127.0.0.1:$port/pictures/artists/2-640.jpg", SpotifyArtistProvider(client).getCover("Lantern Keepers").getOrThrow())
        assertEquals("http://127.0.0.1:$port/pictures/artists/2-640.jpg", SpotifyArtistProviderWeb(client).getCover("Lantern Keepers").getOrThrow())
    }

    @Test
    fun noMatchIsAFailure() = runBlocking {
        for (provider in songProviders(client)) {
            assertTrue(provider.getInfo("", "Unknown Song", "Nobody", null).isFailure, provider.name)
            // Found, but more than 10 s away from every version.
            assertTrue(provider.getInfo("", "Harbour Lights", "Nora Vale", 240_000).isFailure, provider.name)
        }
        // Duration 0 counts as unknown, yet with no hits at all the result still fails.
        assertTrue(QMLyricsProvider(QqMusicSource(client)).getLyrics("", "Unknown Song", "Nobody", 0, null).isFailure)
        assertTrue(AppleLyricsProvider(apple).getLyrics("", "Unknown Song", "Nobody", 0, null).isFailure)
        // Without Apple tokens no lyrics are asked for.
        assertTrue(AppleLyricsProvider(AppleMusicSource(client)).getLyrics("", "Harbour Lights", "Nora Vale", 215_000, null).isFailure)
        // Both Spotify clients must report a failure when no artist matches.
        assertTrue(SpotifyArtistProvider(client).getCover("Nobody").isFailure)
        assertTrue(SpotifyArtistProviderWeb(client).getCover("Nobody").isFailure)
    }

    @Test
    fun httpErrorsBecomeFailures() = runBlocking {
        // Sign-in succeeds; every other call answers 503.
        val failing = client(MockEngine { request ->
            if (request.url.encodedPath == "/api/token") {
                // This is a valid SpotifyToken body, so the token store goes on to the search,
                // which then gets 503.
                respond("""{"access_token":"t","token_type":"Bearer","expires_in":3600}""")
            } else {
                respondError(HttpStatusCode.ServiceUnavailable)
            }
        })
        // The Apple lyrics source gets tokens here, so its failure comes from HTTP rather than
        // from the token check.
        val failures = songProviders(failing).map { it.getInfo("", "Harbour Lights", "Nora Vale", null) } + listOf(
            SpotifyArtistProvider(failing).getCover("Nora Vale"),
            SpotifyArtistProviderWeb(failing).getCover("Nora Vale"),
            QMLyricsProvider(QqMusicSource(failing)).getLyrics("", "Harbour Lights", "Nora Vale", 215_000, null),
            AppleLyricsProvider(AppleMusicSource(failing, developerToken = "d", mediaUserToken = "u"))
                .getLyrics("", "Harbour Lights", "Nora Vale", 215_000, null)
        )
        for (result in failures) {
            // A success carries no exception, so the cast throws and the test fails.
            assertEquals(503, (result.exceptionOrNull() as HttpException).statusCode)
        }
    }
}

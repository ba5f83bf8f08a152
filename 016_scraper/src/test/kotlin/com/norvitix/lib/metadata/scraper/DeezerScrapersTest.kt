/*
 * Checks the Deezer artist provider's pictures and song info, and KuGou song info, against
 * MusicServicesStandIn on a local port. It also checks failures when nothing matches and when
 * MockEngine answers 429. One instance shares the server and the client, which are closed in
 * @AfterAll.
 */
package com.norvitix.lib.metadata.scraper

import com.norvitix.lib.metadata.scraper.artist.deezer.DeezerArtistProvider
import com.norvitix.lib.metadata.scraper.song.kg.KuGouSongInfoProvider
import com.norvitix.lib.metadata.scraper.source.kg.KGSource
import com.norvitix.lib.metadata.scraper.source.model.Source
import io.ktor.client.HttpClient
import io.ktor.client.engine.cio.CIO
import io.ktor.client.engine.mock.MockEngine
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
class DeezerScrapersTest {
    private val standIn = MusicServicesStandIn()
    private val port = standIn.start()
    /**
     * LocalHosts needs the port, so standIn.start() must run before this client is built.
     */
    private val client = HttpClient(CIO) {
        install(ContentNegotiation) { json(Json { ignoreUnknownKeys = true }) }
        install(LocalHosts) { port = this@DeezerScrapersTest.port }
    }
    /**
     * A single provider shared by every test here.
     */
    private val deezer = DeezerArtistProvider(client)

    @AfterAll
    fun stop() {
        client.close()
        standIn.stop()
    }

    @Test
    fun artistPictureIsTheXlOne() = runBlocking {
        // The expected URL is the XL picture, not picture_big.
        assertEquals("http://127.0.0.1:$port/pictures/artists/1-1000.jpg", deezer.getCover("nora vale").getOrThrow())
    }

    @Test
    fun songInfoFromDeezerAndKuGou() = runBlocking {
        // Deezer searches with title and artist (not the local id) and takes the first hit within 10 s.
        val live = deezer.getInfo("local-7", "Harbour Lights", "Nora Vale", 258_000).getOrThrow()
        // The id is the Deezer hit's id "2", not the local id passed in.
        assertEquals("2", live.id)
        // 262 000 is 4 000 ms from the wanted 258 000, inside the 10 s window.
        assertEquals(262_000, live.duration)
        assertEquals(Source.DZ, live.source)
        // A wanted 187 000 ms is compared with KuGou's durations in seconds times 1000.
        val song = KuGouSongInfoProvider(KGSource(client)).getInfo("", "Paper Moons", "The Lantern Keepers", 187_000).getOrThrow()
        assertEquals("Night Market", song.album)
        assertEquals(Source.KG, song.source)
    }

    @Test
    fun noMatchIsAFailure() = runBlocking {
        assertTrue(deezer.getCover("Nobody").isFailure)
        assertTrue(deezer.getInfo("", "Unknown Song", "Nobody", null).isFailure)
        // Found, but more than 10 s away from both versions.
        assertTrue(deezer.getInfo("", "Harbour Lights", "Nora Vale", 240_000).isFailure)
        // An empty KuGou search gives a failure rather than null.
        assertTrue(KuGouSongInfoProvider(KGSource(client)).getInfo("", "Unknown Song", "Nobody", null).isFailure)
    }

    @Test
    fun httpErrorsBecomeFailures() = runBlocking {
        // Every request answers 429, so both calls must fail carrying that status.
        val failing = DeezerArtistProvider(HttpClient(MockEngine { respondError(HttpStatusCode.TooManyRequests) }))
        assertEquals(429, (failing.getCover("Nora Vale").exceptionOrNull() as HttpException).statusCode)
        assertEquals(429, (failing.getInfo("Harbour Lights", "", "", null).exceptionOrNull() as HttpException).statusCode)
    }
}

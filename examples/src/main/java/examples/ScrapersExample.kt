package examples

import com.norvitix.lib.metadata.scraper.artist.deezer.DeezerArtistProvider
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
import com.norvitix.lib.metadata.scraper.source.qm.QqMusicSource
import io.ktor.client.HttpClient
import io.ktor.client.engine.cio.CIO
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.serialization.kotlinx.json.json
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import stubs.LocalHosts

/**
 * Scrapers: `port title artist durationMs [appleDeveloperToken appleMediaUserToken]` asks every
 * provider about the song and its artist and prints what each returns. The services' hosts go to
 * the music-services stand-in on `port`; Spotify's app credentials are `-Dspotify.clientId` and
 * `-Dspotify.clientSecret`.
 */
fun main(args: Array<String>) = runBlocking {
    // The argument count is not checked, so fewer than four arguments throw; the two Apple tokens
    // are optional and stay null when absent.
    val (title, artist) = args[1] to args[2]
    val duration = args[3].toLong()
    val client = HttpClient(CIO) {
        // ignoreUnknownKeys lets responses carry fields the models lack without failing to decode.
        install(ContentNegotiation) { json(Json { ignoreUnknownKeys = true }) }
        install(LocalHosts) { port = args[0].toInt() }
    }
    val apple = AppleMusicSource(client, developerToken = args.getOrNull(4), mediaUserToken = args.getOrNull(5))
    val qq = QqMusicSource(client)
    val deezer = DeezerArtistProvider(client)
    for (provider in listOf(AppleSongInfoProvider(apple), QMSongInfoProvider(qq), KuGouSongInfoProvider(KGSource(client)), SpotifySongInfoProviderWeb(client), deezer)) {
        println("song ${provider.name}: ${provider.getInfo("", title, artist, duration)}")
    }
    for (provider in listOf(AppleLyricsProvider(apple), QMLyricsProvider(qq))) {
        // The lyric providers take an Int, and toInt keeps only the low 32 bits, so durations
        // above 2,147,483,647 ms (about 24.8 days) wrap to wrong values.
        println("lyrics ${provider.name}: ${provider.getLyrics("", title, artist, duration.toInt(), null)}")
    }
    for (provider in listOf(SpotifyArtistProvider(client), SpotifyArtistProviderWeb(client), deezer)) {
        println("artist ${provider.name}: ${provider.getCover(artist)}")
    }
    client.close()
}

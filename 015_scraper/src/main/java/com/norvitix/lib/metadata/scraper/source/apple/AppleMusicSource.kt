/*
 * Finds the best-matching Apple Music song through the iTunes search, matching by duration. For
 * lyrics, it then fetches that song's TTML from the catalogue API by its track id and rewrites the
 * timed lines as LRC. Every request goes through getText, so a non-2xx status throws
 * HttpException, and sourceJson decodes the answers. The storefront serves both as the search
 * country and as part of the lyrics path.
 */
package com.norvitix.lib.metadata.scraper.source.apple

import com.norvitix.lib.metadata.scraper.source.closestTo
import com.norvitix.lib.metadata.scraper.source.getText
import com.norvitix.lib.metadata.scraper.source.model.SongSearchResult
import com.norvitix.lib.metadata.scraper.source.model.Source
import com.norvitix.lib.metadata.scraper.source.sourceJson
import io.ktor.client.HttpClient
import io.ktor.client.request.header
import io.ktor.client.request.parameter
import kotlinx.serialization.Serializable
import java.util.Locale

/**
 * Apple Music: song search through the iTunes search API; lyrics (TTML, returned as LRC) from the
 * catalogue API, which needs a developer token and a media user token.
 */
class AppleMusicSource(
    private val httpClient: HttpClient,
    private val storefront: String = "us",
    private val developerToken: String? = null,
    private val mediaUserToken: String? = null
) {

    /**
     * Holds only the search hits; a missing `results` array means no songs.
     */
    @Serializable
    private data class SearchResponse(val results: List<Song> = emptyList())

    /**
     * Missing album, duration or artwork fall back to defaults; a duration of 0 can match only
     * when the wanted duration is unknown or below 10 000 ms.
     */
    @Serializable
    private data class Song(
        val trackId: Long,
        val trackName: String,
        val artistName: String,
        val collectionName: String = "",
        val trackTimeMillis: Long = 0,
        val artworkUrl100: String? = null
    )

    /**
     * Only the TTML of the first data entry is read.
     */
    @Serializable
    private data class LyricsResponse(val data: List<Lyrics> = emptyList())

    @Serializable
    private data class Lyrics(val attributes: Attributes)

    @Serializable
    private data class Attributes(val ttml: String)

    /**
     * 根据关键词和时长获取最匹配的歌曲
     */
    suspend fun searchBestSong(keyword: String, duration: Long?): SongSearchResult? {
        /**
         * Asks for up to 20 songs from the store of the storefront country.
         */
        val text = httpClient.getText("https://itunes.apple.com/search") {
            parameter("term", keyword)
            parameter("entity", "song")
            parameter("limit", 20)
            parameter("country", storefront)
        }
        val songs = sourceJson.decodeFromString<SearchResponse>(text).results
        /**
         * trackTimeMillis is already in ms; a wanted 262 500 keeps a 262 000 ms song, which is 500
         * ms off, and no hit within 10 s gives null.
         */
        val song = songs.closestTo(duration) { it.trackTimeMillis } ?: return null
        return SongSearchResult(
            id = song.trackId.toString(),
            title = song.trackName,
            artist = song.artistName,
            album = song.collectionName,
            duration = song.trackTimeMillis,
            coverUrl = song.artworkUrl100,
            source = Source.AM
        )
    }

    /**
     * 获取歌词: the best match's TTML lines as LRC, or null without tokens, song or lyrics.
     */
    suspend fun getLyrics(title: String, artist: String, duration: Long): String? {
        // This check runs first, so no request is made unless both tokens are set.
        if (developerToken == null || mediaUserToken == null) return null
        // The search keyword is the title, then a space, then the artist.
        val song = searchBestSong("$title $artist", duration) ?: return null
        // `song.id` is the iTunes trackId written as text.
        val text = httpClient.getText("https://amp-api.music.apple.com/v1/catalog/$storefront/songs/${song.id}/lyrics") {
            header("Authorization", "Bearer $developerToken")
            header("Media-User-Token", mediaUserToken)
            header("Origin", "https://music.apple.com")
        }
        // An answer without a lyrics entry gives null.
        val ttml = sourceJson.decodeFromString<LyricsResponse>(text).data.firstOrNull()?.attributes?.ttml ?: return null
        // TTML without timed `<p>` lines turns into empty LRC, which is reported as null.
        return ttmlToLrc(ttml).ifEmpty { null }
    }

    /** Each `<p begin="…">text</p>` becomes `[mm:ss.xx]text`. */
    private fun ttmlToLrc(ttml: String): String =
        Regex("""<p\b[^>]*\bbegin="([^"]+)"[^>]*>(.*?)</p>""", RegexOption.DOT_MATCHES_ALL).findAll(ttml)
            .joinToString("\n") { match ->
                val text = match.groupValues[2].replace(Regex("<[^>]+>"), "")
                    .replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
                    .replace("&apos;", "'").replace("&amp;", "&")
                "[${lrcTime(match.groupValues[1])}]$text"
            }

    /** TTML clock time ("83.5", "1:23.5" or "0:01:23.5") as LRC "mm:ss.xx". */
    private fun lrcTime(clock: String): String {
        // Strips a trailing "s" and folds the colon-separated parts in base 60: "1:23.5" gives
        // (0·60+1)·60+23.5 = 83.5 s. A part that is not a number throws NumberFormatException.
        val seconds = clock.removeSuffix("s").split(":").fold(0.0) { total, part -> total * 60 + part.toDouble() }
        // Rounds to whole centiseconds; 83.5 s becomes 8350.
        val centis = Math.round(seconds * 100)
        // 8350 gives 8350/6000 = 1 minute, 83 % 60 = 23 seconds and 50 centiseconds, so
        // "01:23.50". Locale.ROOT keeps the digits ASCII, and minutes above 99 simply widen.
        return "%02d:%02d.%02d".format(Locale.ROOT, centis / 6000, centis / 100 % 60, centis % 100)
    }
}

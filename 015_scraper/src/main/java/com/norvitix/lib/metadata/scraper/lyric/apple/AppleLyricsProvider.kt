/*
 * Adapts the AppleMusicSource lyrics lookup to the LyricsProvider contract, returning the text on
 * success and turning a null text or a thrown exception into a failed Result.
 */
package com.norvitix.lib.metadata.scraper.lyric.apple

import com.norvitix.lib.metadata.scraper.lyric.LyricsProvider
import com.norvitix.lib.metadata.scraper.source.apple.AppleMusicSource

class AppleLyricsProvider(
    private val appleMusicSource: AppleMusicSource,
) : LyricsProvider {
    override val name: String = "Apple"

    override val isEnabled: Boolean = true

    override suspend fun getLyrics(
        id: String,
        title: String,
        artist: String,
        duration: Int,
        album: String?
    ): Result<String> {
        try {
            // Only title, artist and duration reach the source, so id and album never affect the
            // lookup; duration is widened from Int to Long for the call.
            val lyricsText = appleMusicSource.getLyrics(title, artist, duration.toLong())
            if (lyricsText != null) {
                return Result.success(lyricsText)
            } else {
                return Result.failure(Exception("AppleMusic lyrics is null"))
            }
        } catch (e: Exception) {
            return Result.failure(e)
        }
    }
}

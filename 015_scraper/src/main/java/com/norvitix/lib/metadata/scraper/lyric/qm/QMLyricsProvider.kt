/*
 * Adapts the QQ Music source to the lyrics provider contract, turning a null lyric or any thrown
 * Exception into a failed Result instead of letting it escape.
 */
package com.norvitix.lib.metadata.scraper.lyric.qm

import com.norvitix.lib.metadata.scraper.lyric.LyricsProvider
import com.norvitix.lib.metadata.scraper.source.qm.QqMusicSource

class QMLyricsProvider(
    private val qqMusicSource: QqMusicSource
) : LyricsProvider {

    override val name: String = "QM"
    override val isEnabled: Boolean = true

    override suspend fun getLyrics(
        id: String,
        title: String,
        artist: String,
        duration: Int,
        album: String?
    ): Result<String> {
        return try {
            // Only title, artist and duration are used, with the Int duration widened to Long; id
            // and album are ignored.
            val lyrics = qqMusicSource.getLyrics(title, artist, duration.toLong())
            lyrics?.let { Result.success(it) }
                ?: Result.failure(Exception("QMMusic lyrics is null"))
        } catch (e: Exception) {
            Result.failure(e)
        }
    }
}

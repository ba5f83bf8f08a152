/*
 * Adapts the QQ Music source to the song provider interface, so that a missing match or any thrown
 * exception becomes a failed Result.
 */
package com.norvitix.lib.metadata.scraper.song.qm

import com.norvitix.lib.metadata.scraper.song.SongInfoProvider
import com.norvitix.lib.metadata.scraper.source.model.SongSearchResult
import com.norvitix.lib.metadata.scraper.source.qm.QqMusicSource

class QMSongInfoProvider(
    private val qqMusicSource: QqMusicSource
) : SongInfoProvider {
    override val name = "QM"

    override val isEnabled: Boolean
        get() = true

    override suspend fun getInfo(
        id: String,
        title: String,
        artist: String,
        duration: Long?
    ): Result<SongSearchResult> {
        return try {
            // Title and artist are joined by a hyphen into one keyword, for example "Hello-Adele".
            val song = qqMusicSource.searchBestSong("$title-$artist", duration)
            // A null match throws here so that the catch below wraps it as a failure.
            Result.success(song ?: throw Exception("QMMusic song is null"))
        } catch (e: Exception) {
            Result.failure(e)
        }
    }
}

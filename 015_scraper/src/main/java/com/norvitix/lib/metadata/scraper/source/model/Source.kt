package com.norvitix.lib.metadata.scraper.source.model

/**
 * The service a [SongSearchResult] came from.
 */
enum class Source {
    AM, // Apple Music
    QM, // QQ 音乐
    KG, // 酷狗
    SP, // Spotify
    DZ  // Deezer
}

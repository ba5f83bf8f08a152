package com.norvitix.lib.metadata.scraper.source

/**
 * Lyrics as LRC text.
 */
typealias LyricsResult = String

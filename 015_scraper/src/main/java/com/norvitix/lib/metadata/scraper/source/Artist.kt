/*
 * Pairs an artist's id with the artist's name.
 */
package com.norvitix.lib.metadata.scraper.source

data class Artist(
    val id: String,
    val name: String
)

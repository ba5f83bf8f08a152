/*
 * Factory that always returns an Okio-backed file source for the path.
 */
package com.norvitix.lib.cache.util

import okio.Path

object RandomAccessSources {
    fun create(path: Path): RandomAccessSource {
        return OkioFileSource(path)
    }
}

package com.norvitix.lib.metadata

import com.norvitix.lib.metadata.reader.CharsetDetector

/**
 * Gives a fresh detector for each run of text.
 */
fun interface CharsetDetectorFactory {
    fun create(): CharsetDetector
}

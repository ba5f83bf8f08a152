package com.norvitix.lib.metadata

import com.fleeksoft.charset.Charsets
import java.nio.charset.Charset

/**
 * sourceLength is the byte length of the whole file; negative means unknown. Text with no stated
 * encoding (ID3v1, ID3v2 encoding 0, RIFF INFO) is decoded with the charset the detector finds,
 * else with defaultCharset.
 */
data class ReaderProperties(
    val sourceLength: Long = -1L,
    val charsetDetectorFactory: CharsetDetectorFactory? = null,
    val defaultCharset: Charset = Charsets.ISO_8859_1,
) {
    fun getCharset(detected: Charset?): Charset = detected ?: defaultCharset
}

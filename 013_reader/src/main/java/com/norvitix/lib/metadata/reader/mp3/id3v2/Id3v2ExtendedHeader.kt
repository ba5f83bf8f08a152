/*
 * Parses an ID3v2 extended header from a MetaSource during construction, reading a size, two flag
 * bytes, a padding size and then optional CRC bytes, in declaration order. Each read blocks
 * through runBlocking, so the source must already sit at the header's start.
 */
package com.norvitix.lib.metadata.reader.mp3.id3v2

import com.norvitix.lib.metadata.source.MetaSource
import kotlinx.coroutines.runBlocking
import kotlinx.io.bytestring.ByteString

/**
 * ID3v2 扩展头部 (Extended Header)。
 */
class Id3v2ExtendedHeader(source: MetaSource) {

    /**
     * 扩展头部的大小。
     */
    val extendedHeaderSize: UInt = runBlocking { source.readUInt() }

    /**
     * 扩展头部标志位（2个字节）。
     */
    val extendedFlags: ByteString = runBlocking { source.readByteString(2) }

    /**
     * 填充（padding）的大小。
     */
    val sizeOfPadding: UInt = runBlocking { source.readUInt() }

    /**
     * 表示扩展头部后是否存在总帧CRC数据。
     * 在扩展标志的第一个比特位被设置时，此项为 true。
     */
    val crcDataPresent: Boolean = (extendedFlags[0].toInt() and 0x80) != 0

    /**
     * 总帧校验和（CRC）。共4个字节。
     */
    val totalFrameCrc: ByteString = runBlocking {
        // With the top flag bit clear, nothing is read and the field is an empty ByteString; for
        // example, a first flag byte of 0x40 gives 0x40 and 0x80 = 0.
        if (crcDataPresent) source.readByteString(4) else ByteString()
    }
}

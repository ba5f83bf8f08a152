/*
 * Base for boxes whose payload starts with a 1-byte version and 24 bits of flags. parse splits
 * that word off and hands the rest to nextParse, so subclasses read from just past it.
 */
package com.norvitix.lib.metadata.reader.mp4.box

import com.norvitix.lib.metadata.util.ByteBuffer

abstract class FullBox : Box {

    open var version: Byte = 0
    var flags: Int = 0

    override fun parse(data: ByteArray) {
        val buffer = ByteBuffer(data)
        val versionAndFlags = buffer.getInt()
        version = (versionAndFlags ushr 24).toByte()
        flags = versionAndFlags and 0xffffff
        nextParse(buffer)
    }

    abstract fun nextParse(input: ByteBuffer)

    protected fun readDuration(input: ByteBuffer): Long {
        val value = if (version.toInt() == 0) {
            // In version 0, 0xFFFFFFFF means unknown and becomes -1, as does any negative 64-bit
            // value.
            input.getInt().toUInt().toLong().let { if (it == UInt.MAX_VALUE.toLong()) -1L else it }
        } else {
            input.getLong()
        }
        return value.takeIf { it >= 0 } ?: -1L
    }
}

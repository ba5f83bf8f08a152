/*
 * Extracts sample rate, channel count and bit depth from the first audio entry in an stsd payload.
 * nextParse walks the sample entries and reads the fixed fields for sound version 0, 1 or 2. It
 * then passes the bytes after that fixed part to readConfigBoxes, whose esds, dOps, alac or nested
 * wave boxes can overwrite those values. esds goes through readDescriptors into readAacConfig,
 * whose bit readers share one IntRef cursor. Malformed or truncated input fails through require
 * with IllegalArgumentException.
 */
package com.norvitix.lib.metadata.reader.mp4.box

import com.norvitix.lib.metadata.reader.mp4.Atom
import com.norvitix.lib.metadata.util.ByteBuffer
import kotlin.jvm.internal.Ref

class AudioSampleDescriptionBox : FullBox() {

    var sampleRate: Int? = null
        private set
    var channelCount: Int = 0
        private set
    var bitsPerSample: Int? = null
        private set

    override val type: String get() = "stsd"

    override fun nextParse(input: ByteBuffer) {
        require(version.toInt() == 0) { "Unsupported stsd version" }
        val entryCount = input.getInt().toUInt().toLong()
        // Each entry needs at least an 8-byte atom header, so a count larger than remaining/8
        // cannot fit and is rejected before looping.
        require(entryCount <= input.remaining() / 8) { "Truncated sample descriptions" }
        for (i in 0 until entryCount.toInt()) {
            // A null atom ends parsing and keeps whatever values were already found.
            val sampleEntry = Atom.readAtom(input) ?: return
            // Once sampleRate is set, later entries are still read so the buffer advances, but
            // they are ignored.
            if (sampleRate != null || sampleEntry.type !in AUDIO_TYPES) continue
            val data = sampleEntry.data
            require(data.size >= 28) { "Truncated audio sample entry" }
            // Offsets are into the entry payload: 8 bytes of reserved and reference fields come
            // first, then the sound version.
            val soundVersion = Atom.byteArrayShort(8, data).toInt() and 0xffff
            val exTagOffset = when (soundVersion) {
                0, 1 -> {
                    channelCount = Atom.byteArrayShort(16, data).toInt() and 0xffff
                    // The rate is 16.16 fixed point, so shifting keeps the integer part:
                    // 0xAC440000 ushr 16 gives 0xAC44, which is 44100.
                    val rate = Atom.byteArrayToInt(24, data) ushr 16
                    sampleRate = rate.takeIf { it > 0 }
                    // Version 1 adds 16 bytes after the 28-byte fixed part, so child boxes start
                    // at 44.
                    if (soundVersion == 1) 44 else 28
                }
                2 -> {
                    require(data.size >= 64) { "Truncated QuickTime audio sample entry" }
                    // Version 2 stores the rate as a 64-bit IEEE double at offset 32; NaN,
                    // infinities, values below 1 and values past Int range leave sampleRate null.
                    val rate = Double.fromBits(Atom.toLong(32, data))
                    sampleRate = rate.takeIf {
                        it.isFinite() && it >= 1.0 && it <= Int.MAX_VALUE
                    }?.toInt()
                    channelCount = Atom.byteArrayToInt(40, data).coerceAtLeast(0)
                    if (sampleEntry.type == "lpcm") {
                        bitsPerSample = Atom.byteArrayToInt(48, data).takeIf { it > 0 }
                    }
                    64
                }
                else -> continue
            }
            require(data.size >= exTagOffset) { "Truncated audio sample entry extension" }
            readConfigBoxes(ByteBuffer(data, exTagOffset))
        }
    }

    private fun readConfigBoxes(input: ByteBuffer, depth: Int = 0) {
        // Recursion through nested wave boxes is capped at depth 4.
        require(depth <= 4) { "Audio configuration nesting is too deep" }
        while (input.remaining() >= 8) {
            val config = Atom.readAtom(input) ?: return
            when (config.type) {
                "esds" -> {
                    require(config.data.size >= 4) { "Truncated esds" }
                    // The first 4 bytes of esds are its version and flags, so descriptors start at
                    // offset 4.
                    readDescriptors(config.data, 4, config.data.size)
                }
                "dOps" -> {
                    require(config.data.size >= 11) { "Truncated Opus configuration" }
                    // The Opus rate is fixed at 48000 here; the byte at index 1 of dOps is taken
                    // as the channel count.
                    sampleRate = 48_000
                    channelCount = config.data[1].toInt() and 0xff
                }
                "alac" -> {
                    require(config.data.size >= 28) { "Truncated ALAC configuration" }
                    sampleRate = Atom.byteArrayToInt(24, config.data).takeIf { it > 0 }
                    channelCount = config.data[13].toInt() and 255
                    // A zero bit depth in the alac configuration leaves bitsPerSample null.
                    bitsPerSample = (config.data[9].toInt() and 255).takeIf { it > 0 }
                }
                "wave" -> readConfigBoxes(ByteBuffer(config.data), depth + 1)
            }
        }
    }

    /**
     * Walks tag-length-value descriptors between start and end; aac marks whether the parent
     * decoder configuration named an AAC object type.
     */
    private fun readDescriptors(
        data: ByteArray,
        start: Int,
        end: Int,
        aac: Boolean = false,
        depth: Int = 0,
    ) {
        require(depth <= 4) { "ES descriptor nesting is too deep" }
        var offset = start
        while (offset < end) {
            val tag = data[offset++].toInt() and 0xff
            var length = 0
            var read = 0
            var byte: Int
            do {
                // A length uses at most 4 bytes of 7 bits each, with the high bit meaning another
                // byte follows: 0x80 0x80 0x80 0x22 gives 34.
                require(offset < end && read++ < 4) { "Invalid ES descriptor size" }
                byte = data[offset++].toInt() and 0xff
                length = (length shl 7) or (byte and 0x7f)
            } while (byte and 0x80 != 0)
            require(length <= end - offset) { "Truncated ES descriptor" }
            val next = offset + length
            // 3: ES descriptor, 4: decoder configuration, 5: decoder specific info
            when (tag) {
                3 -> {
                    require(length >= 3) { "Truncated ES descriptor header" }
                    // After a 2-byte ES id comes a flags byte. 0x80 adds a 2-byte dependency id,
                    // 0x40 adds a length-prefixed URL and 0x20 adds another 2-byte id.
                    val flags = data[offset + 2].toInt() and 0xff
                    var child = offset + 3
                    if (flags and 0x80 != 0) child += 2
                    if (flags and 0x40 != 0) {
                        require(child < next) { "Truncated ES URL" }
                        child += 1 + (data[child].toInt() and 0xff)
                    }
                    if (flags and 0x20 != 0) child += 2
                    require(child <= next) { "Truncated ES descriptor flags" }
                    readDescriptors(data, child, next, depth = depth + 1)
                }
                4 -> {
                    // The decoder configuration has 13 fixed bytes before its child descriptors,
                    // and its first byte is the object type indication.
                    require(length >= 13) { "Truncated decoder configuration" }
                    val objectType = data[offset].toInt() and 0xff
                    readDescriptors(
                        data,
                        offset + 13,
                        next,
                        objectType == 0x40 || objectType in 0x66..0x68,
                        depth + 1,
                    )
                }
                // The copy lets the bit reader count from zero.
                5 -> if (aac) readAacConfig(data.copyOfRange(offset, next))
            }
            // Jumping to next skips unknown tags and any trailing bytes a child did not consume.
            offset = next
        }
    }

    private fun readAacConfig(data: ByteArray) {
        val bits = Ref.IntRef()
        val objectType = readObjectType(data, bits)
        var sampleRateIndex = readFrequency(data, bits)
        var channelConfig = readBits(data, bits, 4)
        // For object types 5 and 29 a second frequency follows and replaces the first, and a later
        // object type of 22 brings its own channel field.
        if (objectType == 5 || objectType == 29) {
            sampleRateIndex = readFrequency(data, bits)
            if (readObjectType(data, bits) == 22) channelConfig = readBits(data, bits, 4)
        }
        // A zero rate or a zero channel mapping keeps the value found earlier.
        sampleRate = sampleRateIndex.takeIf { it > 0 } ?: sampleRate
        channelCount = AAC_CHANNELS.getOrElse(channelConfig) { 0 }.takeIf { it > 0 } ?: channelCount
        // Type 29 content signalled as mono is reported as 2 channels.
        if (objectType == 29 && channelCount == 1) channelCount = 2
    }

    /**
     * Reads count bits MSB first from the shared cursor and advances it; the require stops reads
     * past the last bit.
     */
    private fun readBits(data: ByteArray, bits: Ref.IntRef, count: Int): Int {
        require(count <= (data.size shl 3) - bits.element) { "Truncated AAC configuration" }
        var value = 0
        repeat(count) {
            value = (value shl 1) or ((data[bits.element / 8].toInt() ushr (7 - bits.element % 8)) and 1)
            bits.element++
        }
        return value
    }

    private fun readObjectType(data: ByteArray, bits: Ref.IntRef): Int {
        val value = readBits(data, bits, 5)
        // Value 31 is an escape: the real type is 32 plus the next 6 bits.
        return if (value == 31) 32 + readBits(data, bits, 6) else value
    }

    private fun readFrequency(data: ByteArray, bits: Ref.IntRef): Int {
        val index = readBits(data, bits, 4)
        // Index 15 means an explicit 24-bit rate follows; otherwise the index selects from
        // AAC_RATES, so index 4 gives 44100, and indexes past the table give 0.
        return if (index == 15) readBits(data, bits, 24) else AAC_RATES.getOrElse(index) { 0 }
    }

    companion object {
        private val AUDIO_TYPES = setOf("mp4a", "alac", "Opus", "enca", "ac-3", "ec-3", "fLaC", "sowt", "twos", "lpcm")
        private val AAC_RATES = intArrayOf(96_000, 88_200, 64_000, 48_000, 44_100, 32_000, 24_000, 22_050,
            16_000, 12_000, 11_025, 8_000, 7_350)
        private val AAC_CHANNELS = intArrayOf(0, 1, 2, 3, 4, 5, 6, 8, 0, 0, 0, 7, 8, 0, 8, 0)
    }
}

/*
 * Reads size-prefixed atoms, each a 32-bit big-endian size followed by a 4-character type, from
 * either a streaming MetaSource or an in-memory ByteBuffer. A size of 1 means a 64-bit size
 * follows the type, and a size of 0 means the atom runs to the end of its container. readAtomMatch
 * loads an atom's body only when its type matches the requested name. Otherwise it leaves the body
 * unread and returns the type and data size, so the caller can skip it. readAtom parses children
 * from a buffer that has already been loaded.
 */
package com.norvitix.lib.metadata.reader.mp4

import com.norvitix.lib.metadata.source.ByteArraySource
import com.norvitix.lib.metadata.source.MetaSource
import com.norvitix.lib.metadata.util.ByteBuffer
import java.io.EOFException
import kotlinx.io.Buffer
import kotlinx.io.readByteArray

class Atom(
    val type: String,
    val data: ByteArray
) {

    override fun toString() = "Atom(type=$type)"

    companion object {

        suspend fun readAtomMatch(
            input: MetaSource,
            atomName: String,
            atomLimit: Long,
            sourceSize: Long = -1L
        ): Triple<Atom?, String, Long> {
            val startPosition = input.getPosition()
            // A position exactly at the known end returns a null atom with type "" and size 0 as
            // the end marker.
            if (sourceSize >= 0L && startPosition == sourceSize) {
                return Triple(null, "", 0)
            }
            require(sourceSize < 0 || sourceSize - startPosition >= 8) { "Truncated atom header" }
            val firstByte = readFirstByte(input) ?: return Triple(null, "", 0)
            val headBuffer = byteArrayOf(firstByte) + input.readByteArray(7)
            // Masking reads the size as unsigned, so bytes FF FF FF FF give 4294967295 rather than
            // -1.
            var atomSize = byteArrayToInt(0, headBuffer).toLong() and 0xFFFFFFFFL
            val atomType = headBuffer.decodeToString(4, 8)
            var headerSize = 8L
            // An extended size adds 8 more header bytes, making headerSize 16.
            if (atomSize == 1L) {
                atomSize = input.readLong()
                headerSize += 8
            } else if (atomSize == 0L) {
                // With a known length the atom fills the rest of the source; for example, source
                // 1000 and start 200 give 800.
                if (sourceSize >= 0L) {
                    atomSize = sourceSize - startPosition
                } else {
                    // A mismatched atom whose length cannot be known is reported with size -1,
                    // because the caller cannot skip it.
                    if (atomType != atomName) {
                        return Triple(null, atomType, -1)
                    }
                    // Size 0 with unknown source length: the atom extends to the end of the stream
                    val buffer = Buffer()
                    while (true) {
                        val nextByte = readFirstByte(input) ?: break
                        // Each byte is checked before it is appended, so the collected body stays
                        // below atomLimit minus the header.
                        require(buffer.size < atomLimit - headerSize) { "Atom is too large" }
                        buffer.writeByte(nextByte)
                    }
                    val atomData = buffer.readByteArray()
                    return Triple(Atom(atomType, atomData), atomType, atomData.size.toLong())
                }
            }
            // The size must cover its own header, and the upper bound keeps startPosition +
            // atomSize from overflowing a Long.
            require(atomSize >= headerSize && atomSize <= Long.MAX_VALUE - startPosition) {
                "Invalid atom size: $atomSize"
            }
            require(sourceSize < 0 || atomSize <= sourceSize - startPosition) {
                "Atom exceeds file length"
            }
            val dataSize = atomSize - headerSize
            // For a mismatch only the header has been consumed, and the returned dataSize tells
            // the caller how far to skip.
            if (atomType != atomName) {
                return Triple(null, atomType, dataSize)
            }
            // The limit is applied only to atoms that are actually loaded; dataSize must fit in an
            // Int for readByteArray.
            require(atomSize <= atomLimit && dataSize <= Int.MAX_VALUE) {
                "Atom size $atomSize is too large"
            }
            val data = input.readByteArray(dataSize.toInt())
            return Triple(Atom(atomType, data), atomType, dataSize)
        }

        // Returns null at the end of the stream
        private suspend fun readFirstByte(input: MetaSource): Byte? {
            return try {
                input.readByte()
            } catch (e: EOFException) {
                null
            } catch (e: IndexOutOfBoundsException) {
                if (input is ByteArraySource) {
                    null
                } else {
                    throw e
                }
            }
        }

        /**
         * Consumes one child atom from the buffer and returns null when none remain; a size of 0
         * takes all remaining bytes.
         */
        fun readAtom(input: ByteBuffer): Atom? {
            if (input.remaining() == 0) {
                return null
            }
            require(input.remaining() >= 8) { "Truncated child atom header" }
            // Captured before the header is read, so the limit includes the header; with 24 bytes
            // remaining, a size of 24 is accepted.
            val containerLimit = input.remaining().toLong()
            var atomSize = input.getInt().toLong() and 0xFFFFFFFFL
            val atomType = input.readString(4)
            var headerSize = 8L
            if (atomSize == 1L) {
                require(input.remaining() >= 8) { "Truncated extended atom header" }
                atomSize = input.getLong()
                headerSize += 8
            } else if (atomSize == 0L) {
                atomSize = containerLimit
            }
            require(atomSize >= headerSize && atomSize <= containerLimit) {
                "Invalid child atom size: $atomSize"
            }
            val dataSize = atomSize - headerSize
            // The toInt conversion cannot overflow because dataSize is bounded by containerLimit,
            // which came from an Int.
            val data = input.readByteArray(dataSize.toInt())
            return Atom(atomType, data)
        }

        /**
         * Decodes 8 big-endian bytes starting at startIndex; the caller must ensure that
         * startIndex + 7 is in range.
         */
        fun toLong(startIndex: Int, b: ByteArray): Long {
            return ((b[startIndex].toLong() and 0xFF).shl(56).or(
                (b[startIndex + 1].toLong() and 0xFF).shl(48)
            ).or(
                (b[startIndex + 2].toLong() and 0xFF).shl(40)
            ).or(
                (b[startIndex + 3].toLong() and 0xFF).shl(32)
            ).or(
                (b[startIndex + 4].toLong() and 0xFF).shl(24)
            ).or(
                (b[startIndex + 5].toLong() and 0xFF).shl(16)
            ).or(
                (b[startIndex + 6].toLong() and 0xFF).shl(8)
            ).or(
                (b[startIndex + 7].toLong() and 0xFF)
            ))
        }

        /**
         * The size check covers only startIndex 0; in general startIndex + 3 must be in range. For
         * example, 00 00 01 00 gives 256.
         */
        fun byteArrayToInt(startIndex: Int, b: ByteArray): Int {
            return if (b.size < 4) {
                throw IllegalArgumentException("Byte array must be at least 4 bytes int")
            } else {
                (b[startIndex].toInt() and 0xFF) shl 24 or
                        ((b[startIndex + 1].toInt() and 0xFF).shl(16)) or
                        ((b[startIndex + 2].toInt() and 0xFF).shl(8)) or
                        ((b[startIndex + 3].toInt() and 0xFF))
            }
        }

        /**
         * Decodes two big-endian bytes as a signed value, so FF FE gives -2.
         */
        fun byteArrayShort(startIndex: Int, b: ByteArray): Short {
            return if (b.size < 2) {
                throw IllegalArgumentException("Byte array must be at least 2 bytes short")
            } else {
                ((((b[startIndex].toInt() and 0xFF) shl 8) or
                        (b[startIndex + 1].toInt() and 0xFF))).toShort()
            }
        }
    }
}

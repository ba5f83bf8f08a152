/*
 * Splits a data box payload into a 4-byte type, a 4-byte locale and the remaining value bytes.
 */
package com.norvitix.lib.metadata.reader.mp4.box

import com.norvitix.lib.metadata.util.ByteBuffer

class DataBox : Box {

    /**
     * The setter is exposed to the JVM as setType.
     */
    @set:JvmName("setType")
    var dataType = 0

    var locale = 0

    var data = ByteArray(0)

    override fun parse(data: ByteArray) {
        val buffer = ByteBuffer(data)
        dataType = buffer.getInt()
        locale = buffer.getInt()
        this.data = buffer.readByteArray(buffer.remaining())
    }

    override val type: String get() = "data"
}

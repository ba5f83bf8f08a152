/*
 * Reads an hdlr payload as three 4-character codes, two ints and a name taking all remaining
 * bytes. Only componentSubType is visible outside the class.
 */
package com.norvitix.lib.metadata.reader.mp4.box

import com.norvitix.lib.metadata.util.ByteBuffer

class HandlerBox : FullBox() {

    private var componentType = ""
    var componentSubType = ""
    private var componentManufacturer = ""
    private var componentFlags = 0
    private var componentFlagsMask = 0
    private var componentName = ""

    override val type: String get() = "hdlr"

    override fun nextParse(input: ByteBuffer) {
        componentType = input.readString(4)
        componentSubType = input.readString(4)
        componentManufacturer = input.readString(4)
        componentFlags = input.getInt()
        componentFlagsMask = input.getInt()
        componentName = input.readString(input.remaining())
    }
}

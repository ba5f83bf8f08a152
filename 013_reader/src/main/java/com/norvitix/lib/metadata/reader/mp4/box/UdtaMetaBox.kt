/*
 * MetaBox variant for user-data containers; its parsing simply defers to MetaBox.
 */
package com.norvitix.lib.metadata.reader.mp4.box

class UdtaMetaBox : MetaBox() {

    override fun parse(data: ByteArray) {
        super.parse(data)
    }
}

/*
 * Wraps a track container and reads its handler from path mdia.hdlr; a missing or non-handler box
 * yields null, so isAudio is false.
 */
package com.norvitix.lib.metadata.reader.mp4.box

class TrakBox : NodeBox() {

    override val type: String get() = "trak"

    val isAudio: Boolean
        get() = "soun" == this.handlerType

    val handlerType: String?
        get() {
            val box = findBoxByPath("mdia.hdlr") as? HandlerBox
                ?: return null
            return box.componentSubType
        }

    val mdia: MediaBox?
        get() {
            return this.findBox("mdia") as? MediaBox
        }

}

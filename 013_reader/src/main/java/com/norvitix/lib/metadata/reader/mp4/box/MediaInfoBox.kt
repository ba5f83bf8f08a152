/*
 * Media information container that gives typed access to its first direct stbl child.
 */
package com.norvitix.lib.metadata.reader.mp4.box

class MediaInfoBox : NodeBox() {
    override val type: String get() = "minf"

    val stbl: NodeBox?
        get() {
            return findBox(this, "stbl") as? NodeBox
        }
}

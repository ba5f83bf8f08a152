/*
 * Media container box that gives typed access to its first direct minf child, or null.
 */
package com.norvitix.lib.metadata.reader.mp4.box

class MediaBox : NodeBox() {
    override val type: String get() = "mdia"

    val minf: MediaInfoBox?
        get() = findBox(this, "minf") as? MediaInfoBox
}

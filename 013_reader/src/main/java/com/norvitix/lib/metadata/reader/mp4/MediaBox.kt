/*
 * A NodeBox whose box type is fixed to the code "mdia".
 */
package com.norvitix.lib.metadata.reader.mp4

import com.norvitix.lib.metadata.reader.mp4.box.NodeBox

open class MediaBox : NodeBox() {
    override val type: String = "mdia"
}

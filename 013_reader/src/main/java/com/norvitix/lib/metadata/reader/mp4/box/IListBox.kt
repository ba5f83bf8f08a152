/*
 * Splits an ilst payload into child boxes. The factory makes "----" a ReverseDnsBox, "data" a
 * DataBox, and any other atom type an ItemBox of that type.
 */
package com.norvitix.lib.metadata.reader.mp4.box

import com.norvitix.lib.metadata.reader.mp4.Atom
import com.norvitix.lib.metadata.util.ByteBuffer

/**
 * The iTunes item list: each item atom is an ItemBox holding DataBox children, and "----" is a
 * ReverseDnsBox.
 */
class IListBox : NodeBox() {

    override val type: String get() = "ilst"

    val values: List<Box>
        get() = children

    private val factory = object : IBoxFactory {
        override fun newBox(atom: Atom): Box = when (atom.type) {
            ReverseDnsBox.fourcc() -> ReverseDnsBox()
            "data" -> DataBox()
            else -> ItemBox(atom.type)
        }
    }

    override fun parse(data: ByteArray) {
        val buffer = ByteBuffer(data)
        // Parsing stops once fewer than 8 bytes remain, too few for a size and a type; null boxes
        // are dropped.
        while (buffer.remaining() >= 8) {
            val box = parseChildBox(buffer, factory)
            if (box != null) {
                children.add(box)
            }
        }
    }

    class ItemBox(override val type: String) : NodeBox()
}

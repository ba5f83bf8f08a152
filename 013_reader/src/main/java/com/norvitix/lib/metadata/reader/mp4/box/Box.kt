/*
 * Common contract for parsed MP4 boxes. parseBox asks a factory for a box matching the atom, gives
 * any NodeBox that same factory, then parses the atom's payload.
 */
package com.norvitix.lib.metadata.reader.mp4.box

import com.norvitix.lib.metadata.reader.mp4.Atom

interface Box {

    fun parse(data: ByteArray)

    val type: String

    companion object {
        fun parseBox(atom: Atom): Box? {
            return parseBox(IBoxFactory.instance, atom)
        }

        fun parseBox(iBoxFactory: IBoxFactory, atom: Atom): Box? {
            val box = iBoxFactory.newBox(atom)
            if (box is NodeBox) {
                box.setFactory(iBoxFactory)
            }
            // A null from the factory is returned without parsing.
            box?.parse(atom.data)
            return box

        }
    }

}

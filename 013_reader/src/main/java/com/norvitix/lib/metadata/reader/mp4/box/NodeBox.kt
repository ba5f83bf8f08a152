/*
 * Base for container boxes. Parse splits a byte array into consecutive child atoms, turns each
 * into a typed box through a factory and keeps them in children, and the companion search helpers
 * then walk that tree by type. For a custom factory to take effect, setFactory must be called
 * before parse; otherwise the shared IBoxFactory instance is used.
 */
package com.norvitix.lib.metadata.reader.mp4.box

import com.norvitix.lib.metadata.reader.mp4.Atom
import com.norvitix.lib.metadata.util.ByteBuffer

abstract class NodeBox : Box {

    val children: MutableList<Box> = ArrayList()
    private var factory: IBoxFactory? = null

    open fun setFactory(factory: IBoxFactory) {
        this.factory = factory
    }

    override fun parse(data: ByteArray) {
        var buffer = ByteBuffer(data)
        // Eight bytes is the smallest MP4 box header, a 4-byte size plus a 4-byte type, so shorter
        // trailing data is left unread.
        while (buffer.remaining() >= 8) {
            val box = parseChildBox(buffer, factory ?: IBoxFactory.instance)
            // A null result is skipped rather than stored in children.
            if (box != null) children.add(box)
        }
    }

    fun parseChildBox(
        byteBuffer: ByteBuffer,
        factory: IBoxFactory
    ): Box? {
        val atom = Atom.readAtom(byteBuffer)
        return if (atom != null) {
            Box.parseBox(
                factory,
                atom
            )
        } else null
    }

    fun findBox(type: String): Box? = findBox(this, type)

    fun findBoxByPath(path: String): Box? = findBoxByPath(this, path)

    companion object {

        // Checks direct children only and returns the first match in parse order.
        fun findBox(root: NodeBox, type: String): Box? {
            for (box in root.children) {
                if (box.type == type) {
                    return box
                }
            }

            return null
        }

        // Walks a dot-separated type path one level per segment, for example trak.mdia.minf from a
        // MovieBox. A missing segment, or a box in the middle of the path that is not a NodeBox,
        // gives null.
        fun findBoxByPath(root: NodeBox, path: String): Box? {
            val paths = path.split(".")
            var parent = root
            for (i in 0..<paths.size) {
                val type = paths[i]
                val box = findBox(parent, type)
                if (i == paths.size - 1) {
                    return box
                }
                if (box is NodeBox) {
                    parent = box
                } else {
                    return null
                }
            }
            return null
        }

        // Searches recursively; a matching box is not descended into.
        fun findBoxs(root: NodeBox, type: String): List<Box> {
            val boxs: MutableList<Box> = ArrayList()
            for (box in root.children) {
                if (box.type == type) {
                    boxs.add(box)
                } else {
                    if (box is NodeBox) {
                        val result = findBoxs(box, type)
                        if (result.isNotEmpty()) {
                            boxs.addAll(result)
                        }
                    }
                }
            }
            return boxs
        }
    }
}

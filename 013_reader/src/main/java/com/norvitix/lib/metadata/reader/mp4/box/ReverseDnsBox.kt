/*
 * Models a reverse-DNS metadata item, a "----" container whose child boxes carry an issuer, a name
 * and a data payload. Parsing builds the children with a local factory that knows those three
 * types and hands every other type to the shared default factory. The getters then search the
 * parsed children and return null when a child is missing or of another class.
 */
package com.norvitix.lib.metadata.reader.mp4.box

import com.norvitix.lib.metadata.reader.mp4.Atom
import com.norvitix.lib.metadata.util.ByteBuffer

class ReverseDnsBox : NodeBox() {

    val name: String?
        get() {
            return (this.findBox("name") as? RdnsNameBox)?.name
        }


    val issuer: String?
        get() {
            val mean = this.findBox("mean") as? RdnsMeanBox
            return mean?.issuer
        }

    val data: ByteArray?
        get() = (this.findBox("data") as? DataBox)?.data

    val dataBox: DataBox?
        get() {
            return this.findBox("data") as? DataBox
        }

    override val type: String get() = fourcc()

    /**
     * Child types other than mean, name and data are passed on to IBoxFactory.instance rather than
     * being rejected here.
     */
    private val factory = object : IBoxFactory {
        override fun newBox(atom: Atom): Box? {
            val box: Box? = when(atom.type) {
                "mean" -> RdnsMeanBox()
                "name" -> RdnsNameBox()
                "data" -> DataBox()
                else -> null
            }
            return box ?: IBoxFactory.instance.newBox(atom)
        }
    }

    override fun parse( data: ByteArray) {
        val buffer = ByteBuffer(data)
        // Eight bytes is the smallest box header, a 4-byte size plus a 4-byte type, so a shorter
        // tail ends the loop.
        while (buffer.remaining() >= 8) {
            val box = parseChildBox(buffer, factory)
            if (box != null) {
                children.add(box)
            }
        }
    }

    class RdnsMeanBox : Box {

        var issuer: String = ""

        override fun parse( data: ByteArray) {
            val buffer = ByteBuffer(data)
            // skip version and flags
            buffer.readByteArray(4)
            // All bytes after the 4-byte header are read as the issuer string.
            issuer = buffer.readString(buffer.remaining())
        }

        override val type: String get() = "mean"
    }

    class RdnsNameBox : Box {

        var name: String = ""

        override fun parse( data: ByteArray) {
            val buffer = ByteBuffer(data)
            // skip version and flags
            buffer.readByteArray(4)
            name = buffer.readString(buffer.remaining())
        }

        override val type: String get() = "name"
    }

    companion object {
        fun fourcc(): String = "----"
    }

}

/*
 * Maps an atom's type string to a new, empty box instance so that NodeBox parsing can build a
 * typed tree. The shared instance is the default factory whenever a NodeBox has none set. Unknown
 * types give null.
 */
package com.norvitix.lib.metadata.reader.mp4.box

import com.norvitix.lib.metadata.reader.mp4.Atom

interface IBoxFactory {

    fun newBox(atom: Atom): Box?

    companion object {
        val instance = object : IBoxFactory {
            override fun newBox(atom: Atom): Box? {
                // stbl and edts get an anonymous NodeBox whose type repeats the atom's, so their
                // children are parsed without a class of their own.
                return if (atom.type == "moov") MovieBox() else (if (atom.type == "trak") TrakBox() else (if (atom.type == "tkhd") TrackHeaderBox() else (if (atom.type == "mdia") MediaBox() else (if (atom.type == "mdhd") MediaHeaderBox() else (if (atom.type == "hdlr") HandlerBox() else (if (atom.type == "minf") MediaInfoBox() else (if (atom.type == "stbl" || atom.type == "edts") object : NodeBox() {
                    override val type: String get() = atom.type
                } else (if (atom.type == "stsd") AudioSampleDescriptionBox() else (if (atom.type == "elst") EditListBox() else if (atom.type == "udta") UdtaBox() else if (atom.type == "meta") MetaBox() else if (atom.type == "ilst") IListBox() else if (atom.type == "mvhd") MovieHeaderBox() else if (atom.type == "mdia") MediaBox() else null)))))))))
            }
        }
    }
}

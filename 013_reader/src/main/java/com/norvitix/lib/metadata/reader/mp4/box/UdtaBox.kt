/*
 * User-data container whose child "meta" boxes are built as UdtaMetaBox.
 */
package com.norvitix.lib.metadata.reader.mp4.box

import com.norvitix.lib.metadata.reader.mp4.Atom

class UdtaBox: NodeBox() {

    /**
     * Wraps the supplied factory so that only "meta" is intercepted; every other type still goes
     * to boxFactory, and meta() can later find the result as a MetaBox.
     */
    override fun setFactory(boxFactory: IBoxFactory) {
        val udtaFactory = object : IBoxFactory {
            override fun newBox(atom: Atom): Box? {
                val mp4Box = when(atom.type) {
                    "meta" -> UdtaMetaBox()
                    else -> null
                }
                return mp4Box ?: boxFactory.newBox(atom)
            }
        }
        super.setFactory(udtaFactory)
    }

    override val type: String get() = "udta"

    fun meta(): MetaBox? = this.findBox("meta") as? MetaBox
}

package com.norvitix.lib.metadata.reader.mp4.box

import com.norvitix.lib.metadata.reader.mp4.Atom
import com.norvitix.lib.metadata.reader.mp4.MetaValue
import com.fleeksoft.charset.Charsets
import com.fleeksoft.charset.toByteArray

open class MetaBox : NodeBox() {

    override val type: String get() = "meta"

    /**
     * udta/meta is a full box (4 bytes of version and flags before the children); a QuickTime
     * moov/meta starts with its hdlr child.
     */
    override fun parse(data: ByteArray) {
        val quickTime = data.size >= 8 && data.decodeToString(4, 8) == "hdlr"
        super.parse(if (quickTime || data.size < 4) data else data.copyOfRange(4, data.size))
    }

    private val items: List<Box>
        get() = (findBox("ilst") as? IListBox)?.values ?: emptyList()

    /**
     * Item values by the item's atom type packed big-endian, one per data child.
     */
    val itunesMeta: Map<Int, List<MetaValue>>
        get() = items.filterIsInstance<IListBox.ItemBox>().associate { item ->
            Atom.byteArrayToInt(0, item.type.toByteArray(Charsets.ISO_8859_1)) to
                item.children.filterIsInstance<DataBox>().map { MetaValue.createOtherWithLocale(it) }
        }

    /**
     * Reverse-DNS item values by the item's name.
     */
    val rdnsMeta: Map<String, List<MetaValue>>
        get() = items.filterIsInstance<ReverseDnsBox>().filter { it.name != null }.associate { item ->
            item.name!! to item.children.filterIsInstance<DataBox>().map { MetaValue.createOtherWithLocale(it) }
        }
}

/*
 * Root movie container. Each read of audioTracks rebuilds the list of trak boxes anywhere beneath
 * it whose isAudio is true, in child order.
 */
package com.norvitix.lib.metadata.reader.mp4.box

class MovieBox : NodeBox() {
    override val type: String get() = "moov"

    val audioTracks: List<TrakBox>
        get() {
            val tracks = ArrayList<TrakBox>()
            for (b in findBoxs(this, "trak")) {
                if (b is TrakBox) {
                    if (b.isAudio) {
                        tracks.add(b)
                    }
                }
            }
            return tracks
        }
}

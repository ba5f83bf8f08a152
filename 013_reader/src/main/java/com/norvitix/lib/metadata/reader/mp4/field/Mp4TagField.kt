/*
 * Base type shared by the MP4 tag fields here; it holds no state.
 */
package com.norvitix.lib.metadata.reader.mp4.field

open class Mp4TagField () {
}

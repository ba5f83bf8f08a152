/*
 * Kinds of MP4 item value that each Mp4FieldKey is assigned.
 */
package com.norvitix.lib.metadata.reader.mp4

enum class Mp4TagFieldSubType {
    TEXT,
    NUMBER,
    BYTE,
    TRACK_NO,
    DISC_NO,
    GENRE,
    ARTWORK,
}

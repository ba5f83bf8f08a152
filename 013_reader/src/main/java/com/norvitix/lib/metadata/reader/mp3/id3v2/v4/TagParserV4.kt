/*
 * Reuses TagParserV3 unchanged for the given header; the subclass adds no members.
 */
package com.norvitix.lib.metadata.reader.mp3.id3v2.v4

import com.norvitix.lib.metadata.reader.mp3.id3v2.Id3v2Header
import com.norvitix.lib.metadata.reader.mp3.id3v2.v3.TagParserV3

class TagParserV4 (id3v2Header: Id3v2Header) : TagParserV3(id3v2Header) {


}

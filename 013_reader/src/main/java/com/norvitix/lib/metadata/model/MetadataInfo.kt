/*
 * Holds one file's container type, its stream facts and its tag.
 */
package com.norvitix.lib.metadata.model

class MetadataInfo(val type: AudioFileType) {

    val streamInfo = MetadataStreamInfo()

    val tag = MetadataTag()
}

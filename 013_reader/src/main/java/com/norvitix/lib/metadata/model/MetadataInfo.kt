package com.norvitix.lib.metadata.model

class MetadataInfo(val type: AudioFileType) {

    val streamInfo = MetadataStreamInfo()

    val tag = MetadataTag()

    override fun toString(): String = "MetadataInfo(type=$type, streamInfo=$streamInfo, tag=$tag)"
}

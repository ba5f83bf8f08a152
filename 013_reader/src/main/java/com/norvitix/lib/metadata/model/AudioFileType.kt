/*
 * Lists each container the library reads, tied to its lower-case file suffix.
 */
package com.norvitix.lib.metadata.model

enum class AudioFileType(val suffix: String) {
    Mp3("mp3"),
    Flac("flac"),
    Ape("ape"),
    Mp4("mp4"),
    M4a("m4a"),
    Wav("wav"),
    Dsf("dsf"),
    Ogg("ogg"),
    Wma("wma"),
    Aif("aif"),
    Aiff("aiff"),
    Aifc("aifc"),
}

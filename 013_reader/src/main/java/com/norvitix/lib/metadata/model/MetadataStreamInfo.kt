package com.norvitix.lib.metadata.model

/**
 * Unknown values stay null, except channelCount, sampleCount and duration, which default to 0. A 0
 * there can also mean the value was never read.
 */
class MetadataStreamInfo {


    /**
     * @return the sample rate in Hertz or Cycles per second
     */
    var sampleRate: Int? = null
        internal set

    /**
     * @return the number of audio channels
     */
    var channelCount = 0
        internal set

    /**
     * In the wave or raw PCM world, this is a sample or a frame
     * @return the number of bits per sample
     */
    var bitsPerSample: Int? = null;

    /**
     * This counts sample frames.
     * A sample frame is an array of audio channels.
     * For example, single channel (Mono) would have one sample per frame.
     *
     * @return the number of sample frames
     */
    var sampleCount: Long = 0
        internal set

    /**
     * @return the bit rate where used by the audio.
     */
    var bitRate: Int? = null
        /**
         * Unlike the internal-set fields, bitRate can be set from outside the library.
         */
        set

    var formatType: Int? = null

    var duration: Long = 0
        internal set

    var dataSize: Int? = null

    var byteRate: Int? = null

    var noOfSamples: Int? = null

    override fun toString(): String {
        return "MrwStreamInfo(sampleRate=$sampleRate, channelCount=$channelCount, bits=$bitsPerSample, " +
            "sampleCount=$sampleCount, duration=$duration, bitRate=$bitRate)"
    }
}

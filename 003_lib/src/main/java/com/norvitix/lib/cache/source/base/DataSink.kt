package com.norvitix.lib.cache.source.base

/**
 * Receives the bytes a source reads. open comes before any write, and close ends the writes.
 */
interface DataSink {

    fun open(dataSpec: DataSpec)

    /**
     * Writes data into the DataSink.
     *
     * @param buffer A buffer containing the data to be written.
     * @param offset The start position of the data in `buffer`.
     * @param length The length of the data to be written.
     */
    fun write(buffer: ByteArray, offset: Int, length: Int)

    /**
     * Closes the sink.
     */
    fun close()


    typealias Factory = DataSinkFactory

    /** A factory for [DataSink] instances.  */
    interface DataSinkFactory {
        /**
         * Creates a new [DataSink] instance.
         *
         * @return The created instance.
         */
        fun createDataSink(): DataSink
    }

}

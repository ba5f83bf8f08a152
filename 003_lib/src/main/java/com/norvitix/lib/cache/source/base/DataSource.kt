package com.norvitix.lib.cache.source.base

/**
 * The lifecycle is open, then read until -1 marks the end, then close. The value from open may be
 * -1 when the length is unknown.
 */
interface DataSource : DataReader {

    /**
     * Opens the source to read the specified data.
     *
     * @param dataSpec Defines the data to be read.
     * @return The number of bytes that can be read from the opened source, or -1 if unknown.
     */
    fun open(dataSpec: DataSpec): Long

    /**
     * Returns the URI from which data is being read, or `null` if the source is not
     * currently opened.
     */
    fun getUri(): String?

    /**
     * Closes the source.
     */
    fun close()

    typealias Factory = DataSourceFactory

    /** A factory for [DataSource] instances.  */
    interface DataSourceFactory {
        /**
         * Creates a new [DataSource] instance.
         *
         * @return The created instance.
         */
        fun createDataSource(): DataSource
    }
}

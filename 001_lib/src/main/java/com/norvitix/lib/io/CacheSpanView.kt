package com.norvitix.lib.io

object CacheSpanView {
    /**
     * Writes the response head to the client before any body byte.
     */
    suspend fun await(writer: ClientWriter, header: String) {
        writer.write(header)
    }
}

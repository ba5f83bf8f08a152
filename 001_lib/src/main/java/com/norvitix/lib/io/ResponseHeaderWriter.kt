package com.norvitix.lib.io

object ResponseHeaderWriter {
    /**
     * Writes the response head to the client before any body byte.
     */
    suspend fun write(writer: ClientWriter, header: String) {
        writer.write(header)
    }
}

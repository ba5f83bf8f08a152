/*
 * Turns a WebDAV date (getlastmodified in RFC 1123 form, creationdate in ISO 8601 form) into
 * epoch milliseconds; handed in by the caller.
 */
package com.norvitix.lib.driver.wevdav

interface ITimeParser {
    fun parse(time: String): Long
}

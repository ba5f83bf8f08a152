package com.norvitix.lib.metadata.scraper

/**
 * A service answered with a non-2xx status.
 */
class HttpException(val statusCode: Int) : Exception("HTTP status $statusCode")

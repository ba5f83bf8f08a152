/*
 * Carries the status code of a non-2xx answer, which Http.request throws on.
 */
package com.norvitix.lib.metadata.util

class HttpException(val statusCode: Int) : Exception("HTTP status $statusCode")

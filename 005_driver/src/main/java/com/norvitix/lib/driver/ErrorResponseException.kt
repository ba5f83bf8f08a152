/*
 * An HTTP status or a provider error code that a drive call could not get past, with its text.
 */
package com.norvitix.lib.driver

class ErrorResponseException(val code: Int, override val message: String = "http error $code") : Exception(message)

/*
 * An error that the provider reports in the body of an otherwise successful reply.
 */
package com.norvitix.lib.driver

class ErrorServerException(val code: Int, override val message: String) : Exception(message)

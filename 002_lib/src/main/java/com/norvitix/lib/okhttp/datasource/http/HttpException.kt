/*
 * Lets this package name the proxy's HTTP status error more briefly.
 */
package com.norvitix.lib.okhttp.datasource.http

typealias HttpException = com.norvitix.lib.proxy.http.exception.HttpErrorException

/*
 * Server base URL and login of a WebDAV or AList server; an empty username or pwd means no login.
 */
package com.norvitix.lib.driver.model

data class WebDAVToken(
    val url: String,
    val username: String,
    val pwd: String
)

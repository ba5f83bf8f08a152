/*
 * Listing payload; content may be absent, total defaults to zero.
 */
package com.norvitix.lib.driver.alist

import kotlinx.serialization.Serializable

@Serializable
class AlistFileData(val content: List<AlistFile>? = null, val total: Long = 0)

/*
 * Search result payload; content may be absent, total defaults to zero.
 */
package com.norvitix.lib.driver.alist

import kotlinx.serialization.Serializable

@Serializable
class AlistSearchData(val content: List<AlistSearchItem>? = null, val total: Int = 0)

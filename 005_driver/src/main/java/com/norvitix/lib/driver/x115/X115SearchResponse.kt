/*
 * Carries a search reply's status, code, message, total count and optional result items.
 */
package com.norvitix.lib.driver.x115

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so fields missing from the input decode as false, 0 or null.
 */
@Serializable
internal data class X115SearchResponse(
    val state: Boolean = false,
    val code: Int = 0,
    val message: String? = null,
    val count: Int = 0,
    val data: List<X115SearchItem>? = null
)

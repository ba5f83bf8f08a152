/*
 * Models each kind of payload as an immutable data class in a sealed hierarchy, so a when over an
 * OpenPanelPayload can cover every variant without an else branch.
 */
package com.norvitix.lib.kmp.openpanel

sealed class OpenPanelPayload {
    /**
     * Properties default to an empty map and the other fields to null, so a Track needs only a
     * name.
     */
    data class Track(
        val name: String,
        val properties: Map<String, Any?> = emptyMap(),
        val profileId: String? = null,
        val groups: List<String>? = null
    ) : OpenPanelPayload()

    data class Identify(
        val profileId: String,
        val firstName: String? = null,
        val lastName: String? = null,
        val email: String? = null,
        val avatar: String? = null,
        val properties: Map<String, Any?> = emptyMap()
    ) : OpenPanelPayload()

    data class Alias(
        val profileId: String,
        val alias: String
    ) : OpenPanelPayload()

    /**
     * Value is optional and defaults to null; Decrement has the same three fields.
     */
    data class Increment(
        val profileId: String,
        val property: String,
        val value: Int? = null
    ) : OpenPanelPayload()

    data class Decrement(
        val profileId: String,
        val property: String,
        val value: Int? = null
    ) : OpenPanelPayload()
}

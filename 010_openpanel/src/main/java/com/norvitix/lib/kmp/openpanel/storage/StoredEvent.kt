/*
 * Carries one persisted row: its database id, request JSON and creation time.
 */
package com.norvitix.lib.kmp.openpanel.storage

data class StoredEvent(
    val id: Long,
    val requestJson: String,
    val createdAt: Long
)

/*
 * One row of the Room event table: the request JSON and its creation time in epoch seconds, under
 * an id that SQLite assigns on insert.
 */
package com.norvitix.lib.kmp.openpanel.storage

import androidx.room3.Entity
import androidx.room3.PrimaryKey

@Entity(tableName = "openpanel_events")
data class OpenPanelEventEntity(
    @PrimaryKey(autoGenerate = true)
    val id: Long = 0,
    val requestJson: String,
    val createdAt: Long,
)

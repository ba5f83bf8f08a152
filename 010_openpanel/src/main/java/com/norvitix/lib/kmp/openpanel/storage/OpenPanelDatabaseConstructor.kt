/*
 * Declares the per-platform object that Room uses to build OpenPanelDatabase.
 */
package com.norvitix.lib.kmp.openpanel.storage

import androidx.room3.RoomDatabaseConstructor

@Suppress("KotlinNoActualForExpect")
expect object OpenPanelDatabaseConstructor : RoomDatabaseConstructor<OpenPanelDatabase> {
    override fun initialize(): OpenPanelDatabase
}

/*
 * Declares the object that Room uses to build OpenPanelDatabase.
 */
package com.norvitix.lib.kmp.openpanel.storage

import androidx.room3.RoomDatabaseConstructor

object OpenPanelDatabaseConstructor : RoomDatabaseConstructor<OpenPanelDatabase> {
    override fun initialize(): OpenPanelDatabase = OpenPanelDatabaseImpl()
}

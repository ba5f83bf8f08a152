/*
 * Defines the delete chunk size, 500: RoomOpenPanelEventStore deletes ids in chunks of this size.
 */
package com.norvitix.lib.kmp.openpanel.storage

internal const val DELETE_CHUNK_SIZE = 500

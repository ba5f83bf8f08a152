/*
 * Holds one OneDrive item decoded from JSON; optional facets default to null or zero, so a missing
 * key still decodes.
 */
package com.norvitix.lib.driver.onedrive

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/**
 * The five fields without defaults must be present in the JSON, or decoding fails.
 */
@Serializable
data class OneDriveItem(
    val createdDateTime: String,
    val id: String,
    val lastModifiedDateTime: String,
    val size: Long = 0,
    val webUrl: String? = null,
    val name: String,
    //folder和file可能为空，必须用可空的
    val folder: OneDriveFolder? = null,
    val file: OneDriveFile? = null,
    val parentReference: ParentReference,
    val audio: OneAudio? = null,
    val thumbnails: List<OneDriveItemThumbnail>? = null,
    val remoteItem: RemoteOneDriveItem? = null,
    val root: JsonObject? = null
)

/*
 * Messages for a store, sealed so that a when over them can cover every case without an else
 * branch.
 */
package com.norvitix.lib.kmp.openpanel.api

import com.norvitix.lib.kmp.openpanel.OpenPanelPayload
import kotlinx.coroutines.CompletableDeferred

internal sealed interface StoreCommand {
    data class Submit(val payload: OpenPanelPayload, val createdAt: Long) : StoreCommand
    data class SetProfileId(val profileId: String?) : StoreCommand
    data class SetGlobalProperties(val properties: Map<String, Any?>) : StoreCommand
    data object Ready : StoreCommand
    /**
     * ack defaults to null; when one is supplied, a caller can await it.
     */
    data class Flush(val force: Boolean, val ack: CompletableDeferred<Boolean>? = null) : StoreCommand
    data object Clear : StoreCommand
}

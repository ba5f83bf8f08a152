/*
 * A single coroutine takes store commands one at a time, so the profile id, waiting flag, global
 * properties and waiting queue it keeps need no locking. A submitted payload goes through
 * preparePayload, JSON encoding, store insert and trim, and then a NewEvent signal on the upload
 * channel. While waitForProfile is on and no profile id is known, payloads are held in memory in
 * arrival order. They are drained when an Identify, a SetProfileId with a non-blank id, or Ready
 * arrives. Flush requests are passed on to the upload channel.
 */
package com.norvitix.lib.kmp.openpanel.api

import com.norvitix.lib.kmp.openpanel.OpenPanel
import com.norvitix.lib.kmp.openpanel.OpenPanelPayload
import com.norvitix.lib.kmp.openpanel.logger.OpenPanelLogger
import com.norvitix.lib.kmp.openpanel.storage.OpenPanelEventStore
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.consumeEach
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

/** Runs the store loop in the calling coroutine until it is cancelled or the channel closes. */
internal suspend fun storeQueueConsumer(
    panel: OpenPanel,
    logger: OpenPanelLogger,
    store: OpenPanelEventStore,
) {
    coroutineScope { panel.startStoreQueueConsumer(this, logger, store) }
}

/**
 * Starts the consumer of the store channel. It owns all mutable state for event persistence:
 *  - the global properties map
 *  - the current profileId
 *  - the buffer of events waiting for a profile (in-memory [ArrayDeque])
 *
 * All prepare operations (global props merge, profileId resolution, filter) happen here so
 * that the store receives the encoded, finalized payload.
 */
internal fun OpenPanel.startStoreQueueConsumer(
    scope: CoroutineScope,
    logger: OpenPanelLogger,
    store: OpenPanelEventStore,
): Job = scope.launch {
    // This state lives only inside the launched coroutine and is changed only by the consumeEach
    // loop. The { currentProfileId } lambdas passed below read the variable at call time, so they
    // see the latest value.
    var currentProfileId: String? = null
    var waitingForProfile = options.waitForProfile
    val globalProps = LinkedHashMap<String, Any?>(options.globalProperties)
    // Each payload is kept with its original createdAt, so a drained event is stored with the time
    // it was submitted, not the time it was drained.
    val waitingQueue = ArrayDeque<Pair<OpenPanelPayload, Long /*createdAt*/>>()

    storeChannel.consumeEach { command ->
        when (command) {
            is StoreCommand.Submit -> {
                val payload = command.payload
                when {
                    // This branch is checked before the waiting check, so an Identify is never
                    // parked, even while waiting for a profile.
                    payload is OpenPanelPayload.Identify -> {
                        currentProfileId = payload.profileId
                        // The queue is drained before the Identify itself is persisted. Earlier
                        // events are therefore stored first, and they pick up the new profile id.
                        drainWaitingQueue(
                            waitingQueue, logger, store, this@startStoreQueueConsumer, globalProps
                        ) { currentProfileId }
                        persistAndSignalUpload(
                            logger, store, this@startStoreQueueConsumer, globalProps, { currentProfileId },
                            payload, command.createdAt,
                        )
                    }

                    waitingForProfile && currentProfileId == null -> {
                        waitingQueue.addLast(payload to command.createdAt)
                    }

                    else -> {
                        persistAndSignalUpload(
                            logger, store, this@startStoreQueueConsumer, globalProps, { currentProfileId },
                            payload, command.createdAt,
                        )
                    }
                }
            }

            is StoreCommand.SetProfileId -> {
                // A null or blank id sets the profile to null. For example, SetProfileId("  ")
                // clears the id and leaves the queue untouched.
                currentProfileId = command.profileId?.takeIf { it.isNotBlank() }
                if (currentProfileId != null) {
                    drainWaitingQueue(
                        waitingQueue, logger, store, this@startStoreQueueConsumer, globalProps
                    ) { currentProfileId }
                }
            }

            is StoreCommand.SetGlobalProperties -> {
                // A null value deletes the key and any other value overwrites it. For example,
                // {"plan" to null} removes "plan" from later events.
                command.properties.forEach { (k, v) ->
                    if (v == null) globalProps.remove(k) else globalProps[k] = v
                }
            }

            StoreCommand.Ready -> {
                // Ready turns waiting off for good. Queued events are then persisted with whatever
                // profile id is current, which may be null.
                waitingForProfile = false
                drainWaitingQueue(
                    waitingQueue, logger, store, this@startStoreQueueConsumer, globalProps
                ) { currentProfileId }
            }

            is StoreCommand.Flush -> {
                // trySend never suspends the consumer. If the send fails, the ack is completed
                // with false, so a caller waiting on it still gets an answer.
                val sent = uploadChannel.trySend(
                    UploadCommand.Flush(command.force, command.ack)
                ).isSuccess
                if (!sent) {
                    command.ack?.complete(false)
                }
            }

            StoreCommand.Clear -> {
                // Clear resets all in-memory state: profileId, global properties and
                // the events still waiting for a profile.
                currentProfileId = null
                globalProps.clear()
                waitingQueue.clear()
            }
        }
    }
}

/**
 * Messages are logged only when options.verbose is set.
 */
private fun logVerbose(panel: OpenPanel, logger: OpenPanelLogger, message: String) {
    if (panel.options.verbose) logger.debug(message)
}

/**
 * Prepare an [OpenPanelPayload] for persistence: merge global properties and device-info
 * defaults into Track events, resolve profileId in priority order, and apply the optional
 * event filter. Returns null if the event should be dropped by the filter.
 *
 * Priority:
 *   Track properties  = deviceDefaults < globalProps < event properties
 *   Identify props    = globalProps < event properties  (no device defaults)
 *   Track profileId   = payload.profileId → properties["profileId"] → current profileId
 *   Identify profileId = payload.profileId
 */
private fun preparePayload(
    globalProps: LinkedHashMap<String, Any?>,
    currentProfileId: () -> String?,
    panel: OpenPanel,
    logger: OpenPanelLogger,
    payload: OpenPanelPayload,
): OpenPanelPayload? {
    val prepared: OpenPanelPayload = when (payload) {
        is OpenPanelPayload.Track -> {
            // If the provider throws, the error is logged and the event is still stored, just
            // without device defaults.
            val deviceDefaults = try {
                panel.options.deviceInfoProvider?.getDefaultProperties() ?: emptyMap()
            } catch (throwable: Throwable) {
                logger.error("Error collecting device info properties", throwable)
                emptyMap()
            }
            val mergedProperties = LinkedHashMap<String, Any?>(
                deviceDefaults.size + globalProps.size + payload.properties.size,
            )
            // Later putAll calls overwrite earlier ones, which sets the priority order. For
            // example, device "os"="a" and global "os"="b" with no event value gives "b".
            mergedProperties.putAll(deviceDefaults)
            mergedProperties.putAll(globalProps)
            mergedProperties.putAll(payload.properties)

            // Only the event's own properties are checked for "profileId", not the merged map, and
            // blank strings count as absent. For example, profileId "" with
            // properties["profileId"]="u1" resolves to "u1".
            val resolvedProfileId = payload.profileId?.takeIf { it.isNotBlank() }
                ?: (payload.properties["profileId"] as? String)?.takeIf { it.isNotBlank() }
                ?: currentProfileId()

            payload.copy(
                properties = mergedProperties,
                profileId = resolvedProfileId,
            )
        }

        is OpenPanelPayload.Identify -> {
            val mergedProperties = LinkedHashMap<String, Any?>(
                globalProps.size + payload.properties.size,
            )
            mergedProperties.putAll(globalProps)
            mergedProperties.putAll(payload.properties)

            // Lift verbatim-duplicate keys from the properties map into top-level fields (union).
            // Conflict policy: top-level field wins when both are present.
            val resolvedFirstName = payload.firstName ?: (mergedProperties["firstName"] as? String)
            // Lookups use the merged map, so a global property such as "email" can fill a
            // top-level field that the event left null.
            val resolvedLastName = payload.lastName ?: (mergedProperties["lastName"] as? String)
            val resolvedEmail = payload.email ?: (mergedProperties["email"] as? String)
            val resolvedAvatar = payload.avatar ?: (mergedProperties["avatar"] as? String)
            // Remove reserved keys from the properties map.
            val cleanedProperties = mergedProperties.filterKeys { it !in IDENTIFY_RESERVED_KEYS }

            payload.copy(
                properties = cleanedProperties,
                firstName = resolvedFirstName,
                lastName = resolvedLastName,
                email = resolvedEmail,
                avatar = resolvedAvatar,
            )
        }

        is OpenPanelPayload.Alias, is OpenPanelPayload.Increment, is OpenPanelPayload.Decrement ->
            payload
    }

    // A null filter keeps every payload. Only an explicit false drops one.
    return if (panel.options.filter?.invoke(prepared) == false) {
        logVerbose(panel, logger, "OpenPanel filter dropped payload: $prepared")
        null
    } else {
        prepared
    }
}

/**
 * Prepare, encode, and persist a single payload. Sends [UploadCommand.NewEvent] only if the
 * insert and the trim succeeded.
 */
private suspend fun persistAndSignalUpload(
    logger: OpenPanelLogger,
    store: OpenPanelEventStore,
    panel: OpenPanel,
    globalProps: LinkedHashMap<String, Any?>,
    currentProfileId: () -> String?,
    payload: OpenPanelPayload,
    createdAt: Long,
) {
    // A payload dropped by the filter ends here without encoding or storing anything.
    val prepared = preparePayload(globalProps, currentProfileId, panel, logger, payload)
        ?: return

    val payloadJson = try {
        encodePayloadToJson(prepared)
    } catch (cancelled: CancellationException) {
        throw cancelled
    } catch (throwable: Throwable) {
        logger.error("Error encoding OpenPanel event", throwable)
        return
    }

    var persisted = false
    try {
        store.insert(payloadJson, createdAt)
        // The trim runs after every insert to keep the store at maxStoredEvents. If either call
        // throws, persisted stays false and no signal is sent.
        store.trimToLimit(panel.options.maxStoredEvents)
        persisted = true
    } catch (cancelled: CancellationException) {
        throw cancelled
    } catch (throwable: Throwable) {
        logger.error("Error persisting OpenPanel event", throwable)
    }

    if (persisted) {
        // The result of trySend is ignored, so this never suspends the store consumer.
        panel.uploadChannel.trySend(UploadCommand.NewEvent)
    }
}

/** Drain the waiting-for-profile FIFO queue through [persistAndSignalUpload]. */
private suspend fun drainWaitingQueue(
    waitingQueue: ArrayDeque<Pair<OpenPanelPayload, Long>>,
    logger: OpenPanelLogger,
    store: OpenPanelEventStore,
    panel: OpenPanel,
    globalProps: LinkedHashMap<String, Any?>,
    currentProfileId: () -> String?,
) {
    // Entries are removed from the front, in FIFO order. Each one is prepared with the global
    // properties and profile id current at drain time, not at the time it was queued.
    while (waitingQueue.isNotEmpty()) {
        val (payload, createdAt) = waitingQueue.removeFirst()
        persistAndSignalUpload(
            logger, store, panel, globalProps, currentProfileId, payload, createdAt,
        )
    }
}

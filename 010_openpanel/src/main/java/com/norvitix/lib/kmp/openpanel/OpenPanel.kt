/*
 * Exposes the analytics API that checks each call, normalizes its arguments and turns it into a
 * StoreCommand on an unbounded store channel, so no public method suspends except flushSuspend.
 * Construction builds options from the builder block, creates both channels and then starts the
 * store and upload consumers with this instance, which keep running until close. The HTTP client
 * is built lazily from the options on first access of httpClient. Flush requests can carry a
 * CompletableDeferred that reports the outcome back to the caller, and close completes any
 * still-queued acknowledgement with false.
 */
package com.norvitix.lib.kmp.openpanel

import com.norvitix.lib.kmp.openpanel.api.StoreCommand
import com.norvitix.lib.kmp.openpanel.api.UploadCommand
import com.norvitix.lib.kmp.openpanel.api.createOpenPanelHttpClient
import com.norvitix.lib.kmp.openpanel.api.nowEpochSeconds
import com.norvitix.lib.kmp.openpanel.api.nowIsoTimestamp
import com.norvitix.lib.kmp.openpanel.api.startStoreQueueConsumer
import com.norvitix.lib.kmp.openpanel.api.startUploadQueueConsumer
import io.ktor.client.HttpClient
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel

class OpenPanel(
    clientId: String,
    openPanelOptions: OpenPanelOptionsBuilder.() -> Unit = {},
) {
    // Built once from clientId and the caller's builder block; its disabled flag is checked at the
    // top of every event method.
    internal val options: OpenPanelOptions =
        OpenPanelOptionsBuilder().apply(openPanelOptions).build(clientId)

    // Lazy so that close can tell whether a client was ever created and avoid building one just to
    // close it.
    private val httpClientLazy = lazy {
        createOpenPanelHttpClient(options)
    }

    // UNLIMITED capacity means trySend only fails once the channel is closed, so after close every
    // command is dropped silently.
    internal val storeChannel = Channel<StoreCommand>(Channel.UNLIMITED)
    internal val uploadChannel = Channel<UploadCommand>(Channel.UNLIMITED)
    // The channels are declared above the jobs because properties initialize in order, so both
    // channels already exist when this is handed to the consumer starters.
    internal val storeJob: Job = startStoreQueueConsumer()
    internal val uploadJob: Job = startUploadQueueConsumer()

    internal val httpClient: HttpClient
        get() = httpClientLazy.value

    /**
     * Sets the profile identifier used for subsequent events.
     */
    fun setProfileId(profileId: String?) {
        storeChannel.trySend(StoreCommand.SetProfileId(profileId))
    }

    /**
     * Sets properties attached to every event. Empty maps are ignored.
     */
    fun setGlobalProperties(properties: Map<String, Any?>) {
        // An empty map sends no command, leaving earlier global properties as they are.
        if (properties.isEmpty()) return
        // Copies the map so later changes by the caller do not reach the queued command.
        storeChannel.trySend(StoreCommand.SetGlobalProperties(properties.toMap()))
    }

    /**
     * Signals the store queue that it is ready.
     */
    fun ready() {
        storeChannel.trySend(StoreCommand.Ready)
    }

    /**
     * Asks the store queue to clear its state.
     */
    fun clear() {
        storeChannel.trySend(StoreCommand.Clear)
    }

    /**
     * track(name, properties)
     * Tracks a custom event by name with a set of properties.
     *
     * @param name       The name of the event to track (e.g., "button_click", "cart_checkout")
     * @param properties Map of key-value pairs representing additional data(e.g. "item_id" to "sku_123", "value" to 99.9)
     * @param profileId  Optional user/profile identifier. Blank values are treated as null.
     * @param groups     Group names the user belongs to
     * @param timestamp  Iso timestamp
     *
     * Example usage:
     * ```
     * openpanel.track("purchase", mapOf("item_id" to "sku_123", "value" to 99.9))
     * openpanel.track("anonymous_event", profileId = null)
     * openpanel.track("premium_click", groups = listOf("vip_users", "beta_testers"))
     * ```
     */
    fun track(
        name: String,
        properties: Map<String, Any?> = emptyMap<String, Any?>(),
        profileId: String? = null,
        groups: List<String>? = null,
        timestamp: String? = nowIsoTimestamp()
    ) {
        // screen_view calls also pass through here, and a blank name drops the event.
        if (options.disabled || name.isBlank()) return

        // Capacity is one more than the input to fit the added timestamp key.
        val eventProperties = LinkedHashMap<String, Any?>(properties.size + 1).apply {
            putAll(properties)
            // A caller-supplied __timestamp wins; the default timestamp is taken when track is
            // called, and passing null or blank adds no key.
            if (!timestamp.isNullOrBlank() && !containsKey("__timestamp")) {
                put("__timestamp", timestamp)
            }
        }

        submit(
            OpenPanelPayload.Track(
                name = name,
                properties = eventProperties,
                profileId = profileId?.takeIf { it.isNotBlank() },
                groups = groups?.takeIf { it.isNotEmpty() }
            )
        )
    }

    /**
     * Track screen views manually.
     */
    fun screenView(
        path: String,
        title: String? = null,
        referrer: String? = null,
        properties: Map<String, Any?> = emptyMap<String, Any?>(),
        profileId: String? = null,
        groups: List<String>? = null,
        timestamp: String? = nowIsoTimestamp()
    ) {
        if (options.disabled) return

        // Room for the three reserved keys this method may add.
        val screenProperties = LinkedHashMap<String, Any?>(properties.size + 3).apply {
            putAll(properties)
            // Written after putAll, so path, and any non-blank title or referrer, replace
            // same-named keys from properties.
            put("__path", path)
            if (!title.isNullOrBlank()) put("__title", title)
            if (!referrer.isNullOrBlank()) put("__referrer", referrer)
        }

        // Reuses track with the fixed name screen_view, so the __timestamp rule applies here too.
        track(
            name = "screen_view",
            properties = screenProperties,
            profileId = profileId,
            groups = groups,
            timestamp = timestamp
        )
    }

    /**
     * identify(profileId, firstName, lastName, email, avatar, properties)
     * Registers or updates user information and properties.
     *
     * @param profileId  Unique identifier for the user/profile
     * @param firstName  User's first name
     * @param lastName   User's last name
     * @param email      User's email address
     * @param avatar     URL to the user's avatar image
     * @param properties Additional custom user attributes
     *
     * Example usage:
     * ```
     * openpanel.identify(
     *     profileId = "user_123",
     *     firstName = "John",
     *     lastName = "Doe",
     *     email = "john@example.com",
     *     properties = mapOf("credits" to 500, "vip" to true)
     * )
     * ```
     */
    fun identify(
        profileId: String,
        firstName: String? = null,
        lastName: String? = null,
        email: String? = null,
        avatar: String? = null,
        properties: Map<String, Any?> = emptyMap<String, Any?>()
    ) {
        // profileId is required; the blank optional fields below become null rather than empty
        // strings.
        if (options.disabled || profileId.isBlank()) return

        submit(
            OpenPanelPayload.Identify(
                profileId = profileId,
                firstName = firstName?.takeIf { it.isNotBlank() },
                lastName = lastName?.takeIf { it.isNotBlank() },
                email = email?.takeIf { it.isNotBlank() },
                avatar = avatar?.takeIf { it.isNotBlank() },
                properties = properties.toMap()
            )
        )
    }

    /**
     * Identifies a profile with a map of custom traits only.
     */
    fun identify(
        profileId: String,
        traits: Map<String, Any?>
    ) {
        // All name, email and avatar fields take their null defaults, so only the traits map is
        // sent.
        identify(
            profileId = profileId,
            properties = traits
        )
    }

    /**
     * Links an alias to the given profile.
     */
    fun alias(
        profileId: String,
        alias: String
    ) {
        if (options.disabled || profileId.isBlank() || alias.isBlank()) return

        submit(OpenPanelPayload.Alias(profileId = profileId, alias = alias))
    }

    /**
     * increment(profileId, property, value)
     * Increments a numeric property for the profile.
     *
     * @param profileId The profile identifier
     * @param property  The name of the numeric property to increment
     * @param value     The amount to add
     *
     * Example usage:
     * ```
     * openpanel.increment("user_123", "events_count", 1)
     * ```
     */
    fun increment(profileId: String, property: String, value: Int? = 1) {
        if (options.disabled || profileId.isBlank() || property.isBlank()) return
        // value is passed through unchanged, including null; the default is 1.
        submit(OpenPanelPayload.Increment(profileId, property, value))
    }

    /**
     * decrement(profileId, property, value)
     * Decrements a numeric property for the profile.
     *
     * @param profileId The profile identifier
     * @param property  The name of the numeric property to decrement
     * @param value     The amount to subtract
     *
     * Example usage:
     * ```
     * // Subtract 10 from the 'credits' count
     * openpanel.decrement("user_123", "credits", 10)
     * ```
     */
    fun decrement(profileId: String, property: String, value: Int? = 1) {
        if (options.disabled || profileId.isBlank() || property.isBlank()) return
        submit(OpenPanelPayload.Decrement(profileId, property, value))
    }

    /**
     * Requests a forced flush of the internal event queue.
     */
    fun flush() {
        if (options.disabled) return
        // Fire-and-forget; force is true and no ack is attached, so the caller gets no outcome.
        storeChannel.trySend(StoreCommand.Flush(force = true))
    }

    /**
     * Suspends until the flush request is acknowledged.
     * Returns false when disabled or when the flush request cannot be queued.
     */
    suspend fun flushSuspend(): Boolean {
        if (options.disabled) return false
        val ack = CompletableDeferred<Boolean>()
        // trySend fails only once the store channel is closed, which returns false without
        // waiting.
        return if (storeChannel.trySend(StoreCommand.Flush(force = true, ack = ack)).isSuccess) {
            // Suspends until the consumer completes the ack, or until close drains this command
            // from the queue and completes it with false.
            ack.await()
        } else {
            false
        }
    }

    /**
     * close()
     * Closes both queues, cancels their consumers, fails any pending flush
     * acknowledgements and closes the HTTP client if it was created.
     */
    fun close(){
        // Closing both channels first makes every later trySend fail, so nothing new is queued
        // while the leftovers are drained.
        storeChannel.close()
        uploadChannel.close()
        storeJob.cancel()
        uploadJob.cancel()

        // Drains commands the cancelled consumer never handled, so any caller waiting in
        // flushSuspend resumes with false; all other commands are discarded.
        while (true) {
            val command = storeChannel.tryReceive().getOrNull() ?: break
            if (command is StoreCommand.Flush) {
                command.ack?.complete(false)
            }
        }
        // Same drain for the upload queue, whose Flush commands may also carry an ack.
        while (true) {
            val command = uploadChannel.tryReceive().getOrNull() ?: break
            if (command is UploadCommand.Flush) {
                command.ack?.complete(false)
            }
        }

        if (httpClientLazy.isInitialized()) {
            httpClient.close()
        }
    }

    // Stamps each payload with the epoch seconds at enqueue time, which is separate from the ISO
    // timestamp that track adds.
    private fun submit(payload: OpenPanelPayload) {
        storeChannel.trySend(StoreCommand.Submit(payload, nowEpochSeconds()))
    }
}

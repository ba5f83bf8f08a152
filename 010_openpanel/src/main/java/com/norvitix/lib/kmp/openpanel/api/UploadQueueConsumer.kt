/*
 * Runs one coroutine in the OpenPanel scope that reads upload commands, merges any backlog into a
 * single pass, and uploads stored events oldest-first in batches of 50. Each record is deleted
 * once it is accepted or permanently rejected. A pass stops at the first event that must wait,
 * keeps it and every later record in the store, and starts a cooldown that makes further
 * non-forced passes return early. The pending flag and retry mark are locals of this coroutine, so
 * commands are handled strictly one after another.
 */
package com.norvitix.lib.kmp.openpanel.api

import com.norvitix.lib.kmp.openpanel.OpenPanel
import com.norvitix.lib.kmp.openpanel.logger.OpenPanelLogger
import com.norvitix.lib.kmp.openpanel.storage.OpenPanelEventStore
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.content.TextContent
import kotlin.time.TimeMark
import kotlin.time.TimeSource
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.consumeEach
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** The scope the upload loop is launched in. */
internal val OpenPanel.scope: CoroutineScope
    get() = options.coroutineScope

/** Runs the upload loop until the calling coroutine is cancelled, then cancels the loop too. */
internal suspend fun uploadQueueConsumer(
    panel: OpenPanel,
    logger: OpenPanelLogger,
    store: OpenPanelEventStore,
) {
    val job = panel.startUploadQueueConsumer(logger, store)
    try {
        job.join()
    } finally {
        job.cancel()
    }
}

/**
 * 上传队列消费者 —— [OpenPanel.uploadChannel] 的消费方。
 *
 * - 一次唤醒后用 tryReceive 排空队列里积压的全部命令，只执行一次 uploadPending，
 *   且批内任一 `force` 会把整批视为强制；
 * - 所有 [CompletableDeferred] 回执在一轮发送结束后统一完成。
 *
 * 只负责"读取 → 发送 → 删除"，串行执行。
 */
internal fun OpenPanel.startUploadQueueConsumer(
    logger: OpenPanelLogger,
    store: OpenPanelEventStore,
): Job = scope.launch {
    /** 上次「稍后重试」的时刻；据此按 retryCooldownMs 让出 CPU。 */
    var retryMark: TimeMark? = null

    /** 是否有待上传的记录；NewEvent 置为 true。 */
    var pending = true

    fun logVerbose(message: String) {
        if (options.verbose) logger.debug(message)
    }

    /**
     * 是否处于「稍后重试」冷却期（让出 CPU 的小间隔）。
     */
    fun isInRetryCooldown(): Boolean {
        val mark = retryMark ?: return false
        // A null mark means no cooldown. For example, with retryCooldownMs 1000 and a mark taken
        // 300 ms ago, 300 < 1000 gives true; from 1000 ms on it gives false.
        return mark.elapsedNow().inWholeMilliseconds < options.retryCooldownMs
    }

    /**
     * 单条 POST：2xx 成功；400/422 永久丢弃；401/403 稍后重试；其他按指数退避重试。
     */
    suspend fun sendSingleEvent(json: String): SendOutcome {
        // If maxRetries is zero or less, repeat runs no iterations and the method returns
        // RetryLater without sending.
        val maxAttempts = options.maxRetries

        repeat(maxAttempts) { index ->
            if (index > 0 && !options.networkMonitor.isConnected()) {
                return SendOutcome.RetryLater
            }
            try {
                logVerbose("Uploading OpenPanel event (attempt ${index + 1}/$maxAttempts): $json")
                val response: HttpResponse = httpClient.post(options.trackEndpointUrl) {
                    setBody(TextContent(json, ContentType.Application.Json))
                }
                val status = response.status.value
                logVerbose("OpenPanel response HTTP $status")

                when {
                    status in 200..299 -> return SendOutcome.Success
                    // 客户端错误：丢弃并记日志
                    status == 400 || status == 422 -> {
                        // A failed body read is logged as empty text, and the status still decides
                        // the outcome.
                        val body = runCatching { response.bodyAsText() }.getOrDefault("")
                        logger.error("OpenPanel rejected event with HTTP $status (dropping): $body")
                        return SendOutcome.DropPermanent
                    }
                    // 认证/权限错误：稍后重试
                    status == 401 || status == 403 -> {
                        val body = runCatching { response.bodyAsText() }.getOrDefault("")
                        logger.error("OpenPanel auth failed with HTTP $status: $body")
                        return SendOutcome.RetryLater
                    }
                    else -> {
                        val body = runCatching { response.bodyAsText() }.getOrDefault("")
                        logger.error("OpenPanel upload failed with HTTP $status: $body")
                        // fall through to backoff
                    }
                }
            } catch (e: kotlinx.coroutines.CancellationException) {
                // Cancellation is rethrown before the Throwable catch, so stopping the scope ends
                // the loop instead of being logged and retried.
                throw e
            } catch (e: Throwable) {
                // Exceptions such as network errors fall through to the same backoff as unlisted
                // status codes.
                logger.error("Unexpected error uploading OpenPanel event", e)
            }

            if (index < maxAttempts - 1 && options.initialRetryDelayMs > 0) {
                // The wait doubles per attempt. With initialRetryDelayMs 500 and maxRetries 4, the
                // waits are 500, 1000 and 2000 ms, with none after the last attempt. A zero delay
                // retries at once.
                val delayMs = options.initialRetryDelayMs * (1L shl index)
                logVerbose("Retrying OpenPanel upload in ${delayMs}ms")
                delay(delayMs)
            }
        }

        // This is reached only when every attempt ended in an unlisted status or an exception.
        return SendOutcome.RetryLater
    }

    suspend fun deleteStoredIds(ids: List<Long>): Boolean {
        // An empty list skips the store call when nothing in the batch was finished.
        if (ids.isEmpty()) return true
        return try {
            store.deleteByIds(ids)
            true
        } catch (e: kotlinx.coroutines.CancellationException) {
            throw e
        } catch (e: Throwable) {
            logger.error("Error deleting uploaded events from OpenPanelEventStore", e)
            false
        }
    }

    /**
     * 按批读取 → 同步发送 → 成功/丢弃删除 ID；遇「稍后重试」停止并保留剩余记录。
     */
    suspend fun uploadPending(forced: Boolean): Boolean {
        if (options.disabled || options.clientId.isBlank()) {
            if (options.clientId.isBlank()) {
                logger.warn("OpenPanel clientId is blank; skipping event upload")
            }
            return false
        }
        // Pending starts true, so the first pass after launch checks the store. After the store is
        // seen empty, passes return true without reading until a NewEvent arrives.
        if (!pending) return true

        // Offline returns false and leaves pending true, so a later command tries again.
        if (!options.networkMonitor.isConnected()) return false

        // 冷却期内的非强制上传直接返回
        if (!forced && isInRetryCooldown()) return false

        while (true) {
            val events = try {
                // Processed ids are deleted before the next read, so each getOldest returns
                // records not yet handled.
                store.getOldest(STORE_FETCH_PAGE_SIZE)
            } catch (e: kotlinx.coroutines.CancellationException) {
                throw e
            } catch (e: Throwable) {
                logger.error("Error reading events from OpenPanelEventStore", e)
                return false
            }
            if (events.isEmpty()) {
                // 队列已清空，标记为无待发送
                pending = false
                retryMark = null
                return true
            }

            val sentIds = ArrayList<Long>()
            var retryLater = false
            for (stored in events) {
                // 空内容直接丢弃
                if (stored.requestJson.isBlank()) {
                    logger.error("Dropping blank stored OpenPanel event id=${stored.id}")
                    sentIds.add(stored.id)
                    continue
                }
                when (sendSingleEvent(stored.requestJson)) {
                    SendOutcome.Success, SendOutcome.DropPermanent -> {
                        sentIds.add(stored.id)
                    }
                    SendOutcome.RetryLater -> {
                        // Stopping here keeps upload order, because later events in the batch are
                        // not sent ahead of the one that must wait.
                        retryLater = true
                        break
                    }
                }
            }

            // 批量删除已处理完毕的记录
            val deleted = deleteStoredIds(sentIds)
            // On a delete failure the records stay and are sent again on a later pass. No retry
            // mark is set, so no cooldown applies.
            if (!deleted) {
                // 删除失败按「未完成」处理
                return false
            }
            if (retryLater) {
                // The mark is taken only after this batch's finished records are deleted, so they
                // are not resent.
                retryMark = TimeSource.Monotonic.markNow()
                return false
            }
            // 本批已处理完，清零冷却标记
            retryMark = null
            // 继续读下一批
        }
    }

    uploadChannel.consumeEach { command ->
        // 批量排空：合并队列里积压的 NewEvent/Flush，回执列表一并完成，forced = OR(各 force)
        var forced = false
        val acks = ArrayList<CompletableDeferred<Boolean>>()

        /** 把一条命令应用到本批状态：NewEvent 置脏；Flush 记录 force 并收集回执。 */
        fun absorb(command: UploadCommand) {
            when (command) {
                UploadCommand.NewEvent -> pending = true
                is UploadCommand.Flush -> {
                    if (command.force) forced = true
                    command.ack?.let { acks.add(it) }
                }
            }
        }

        absorb(command)
        while (true) {
            // tryReceive does not suspend, so draining stops as soon as the channel is empty.
            // Commands that arrive later start another iteration.
            val next = uploadChannel.tryReceive().getOrNull() ?: break
            absorb(next)
        }
        // 上传抛出异常时仍要完成本批 ack；CancellationException 时取消回执后透传。
        val sent = try {
            uploadPending(forced)
        } catch (e: kotlinx.coroutines.CancellationException) {
            // Waiting callers see cancellation instead of waiting forever.
            acks.forEach { it.cancel(e) }
            throw e
        } catch (e: Throwable) {
            logger.error("Error uploading OpenPanel events", e)
            false
        }
        // Every collected ack gets the same pass result. NewEvent carries no ack.
        acks.forEach { it.complete(sent) }
    }
}

package com.norvitix.lib.kmp.openpanel.api

import kotlinx.coroutines.CompletableDeferred

/**
 * 上传器指令队列的成员。
 */
internal sealed interface UploadCommand {
    /** 有新事件，请尝试上传。 */
    data object NewEvent : UploadCommand

    /** 一次 flush 请求；[ack] 非空时可用于等待该请求完成。 */
    data class Flush(val force: Boolean, val ack: CompletableDeferred<Boolean>? = null) : UploadCommand
}

/*
 * Result of one send attempt: delivered, dropped for good, or retried later.
 */
package com.norvitix.lib.kmp.openpanel.api

internal enum class SendOutcome {
    Success,
    DropPermanent,
    RetryLater,
}

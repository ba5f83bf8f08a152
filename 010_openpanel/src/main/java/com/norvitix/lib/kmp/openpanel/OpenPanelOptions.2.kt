/*
 * Starting values for `OpenPanelOptionsBuilder`; the numeric ones are still clamped when options
 * are built.
 */
package com.norvitix.lib.kmp.openpanel

const val DEFAULT_OPENPANEL_API_URL = "https://api.openpanel.dev"

const val DEFAULT_SDK_NAME = "kotlin"

const val DEFAULT_SDK_VERSION = "1.0.0"

const val DEFAULT_MAX_STORED_EVENTS = 2000

const val DEFAULT_RETRY_COOLDOWN_MS = 30_000L

const val DEFAULT_MAX_RETRIES = 2

const val DEFAULT_INITIAL_RETRY_DELAY_MS = 500L

package com.norvitix.lib.io

/**
 * Ordered from the least to the most severe.
 */
enum class LogLevel {
    DEBUG,
    INFO,
    WARNING,
    ERROR,
}

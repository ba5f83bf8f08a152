package com.norvitix.lib.cache.file

/**
 * What StreamCallback.getSource gives; no member is read.
 */
interface StreamSource

package com.norvitix.lib.nocache

/**
 * A preload task made by RequestProcessor.createTask.
 */
interface ProxyTask

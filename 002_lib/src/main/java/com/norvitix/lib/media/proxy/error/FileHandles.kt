/*
 * Opens a path read-only on the system file system, wrapped in FileHandle.
 */
package com.norvitix.lib.media.proxy.error

import com.norvitix.lib.proxy.error.FileHandle
import okio.FileSystem
import okio.Path

fun openFileHandle(path: Path): FileHandle = FileHandle(FileSystem.SYSTEM.openReadOnly(path))

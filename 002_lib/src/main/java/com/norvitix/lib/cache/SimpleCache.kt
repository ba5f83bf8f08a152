/*
 * Keeps a disk cache of byte ranges ("spans") for string content keys, stored as files in numbered
 * bucket folders under one root directory. The constructor claims the folder in a process-wide set
 * and then runs initialize() on its own thread. initialize() scans the folder, merges what it
 * finds with entries from index storage, and records the spans in contentIndex. Most public
 * methods also call initialize(), but its work runs only once under the lock. A writer gets a
 * cached span or a locked hole from startReadWrite or startReadWriteNonBlocking, gets a target
 * file from startFile, and finishes with commitFile or releaseHoleSpan, both of which wake blocked
 * writers. All mutable state is guarded by lock, and the evictor and per-key listeners are told of
 * every span that is added, removed or touched.
 */
package com.norvitix.lib.cache

import com.norvitix.lib.kmp.file.KFile
import com.norvitix.lib.kmp.file.createFile
import com.norvitix.lib.platform.lock.SynchronizedObject
import com.norvitix.lib.proxy.error.LogLevel
import com.norvitix.lib.proxy.error.Logger
import com.norvitix.lib.proxy.core.error.SetUtils
import com.norvitix.lib.proxy.core.error.SnapshotSet
import com.norvitix.lib.proxy.core.error.StrictModeChecker
import com.norvitix.lib.proxy.core.event.CacheEventListener
import kotlin.math.abs
import kotlin.random.Random
import kotlin.time.Clock
import kotlin.time.ExperimentalTime
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.newSingleThreadContext
import kotlinx.io.IOException
import kotlinx.io.files.SystemPathSeparator

/**
 * The opt-in is needed because Clock.System from kotlin.time is used for the touch and startup
 * timestamps.
 */
@OptIn(ExperimentalTime::class)
internal class SimpleCache(
    private val cacheDir: KFile,
    private val evictor: CacheEvictor,
    private val contentIndex: ContentIndex,
    private val indexStorage: IndexStorage?,
) : Cache {

    /**
     * Guards every mutable field below. It is also the object that startReadWrite awaits on and
     * that commitFile and releaseHoleSpan signal.
     */
    private val lock = SynchronizedObject()
    /**
     * A dedicated thread for the background initialize(). It is closed when that coroutine
     * completes, whether it succeeds or fails.
     */
    private val initDispatcher = newSingleThreadContext("SimpleCache-Init")

    /**
     * Told through onCacheCommitted when a commit leaves a key's whole known length cached.
     */
    private val listeners = ArrayList<CacheEventListener>()

    /**
     * Property initializers and init blocks run in source order, so a second instance on an equal
     * folder throws here, before the init coroutine below is launched.
     */
    init {
        if (!lockFolder(cacheDir)) {
            throw IllegalStateException("Another SimpleCache instance uses the folder: $cacheDir")
        }
    }

    /**
     * Per-key listeners. Every notification loop walks each list from the last entry to the first.
     */
    private val listenersByKey = HashMap<String, ArrayList<Cache.Listener>>()
    private val random = Random.Default
    /**
     * Read once at construction. When it is false, touchSpan returns spans unchanged and writes
     * nothing.
     */
    private val touchOnRead: Boolean = evictor.requiresEvictionAccessTime()

    /**
     * -1 means no uid has been found or created yet. initialize() sets it from the .uid file.
     */
    private var uid: Long = -1
    /**
     * Running sum of the lengths of registered spans. addSpan adds to it and removeSpanInternal
     * subtracts from it; it is never recomputed from disk.
     */
    private var totalSpace: Long = 0
    private var strictMode = false
    /**
     * Set by a failed startup step. throwIfInitFailed rethrows it on later calls.
     */
    private var initException: Cache.CacheException? = null
    /**
     * Becomes true at the start of initialize(), so a failed startup is not retried.
     */
    private var initialized = false

    /**
     * Whichever thread takes the lock first does the startup work, either this coroutine or a
     * caller of a public method. The other thread returns at the initialized check.
     */
    init {
        CoroutineScope(initDispatcher).launch {
            initialize()
        }.invokeOnCompletion { initDispatcher.close() }
    }

    /**
     * The whole body runs under lock, so callers racing with the background start block until the
     * scan finishes.
     */
    private fun initialize() = lock.withLock {
        if (initialized) return@withLock

        val startTime = Clock.System.now().toEpochMilliseconds()
        Logger.debug("initializeLock start", null, "SimpleCache")
        initialized = true
        StrictModeChecker.check(!strictMode)
        // The labelled run lets each failed step return@init, which skips the remaining steps but
        // still logs the elapsed time.
        run init@{
            if (!cacheDir.exists()) {
                try {
                    createDirectory(cacheDir)
                } catch (e: Cache.CacheException) {
                    initException = e
                    return@init
                }
            }

            // A null listing means the folder could not be read, and the cache is left unusable.
            val files = cacheDir.listFiles()
            if (files == null) {
                val message = "Failed to list cache directory files: $cacheDir"
                if (Logger.isLoggable(LogLevel.ERROR, "SimpleCache")) {
                    Logger.error(message, null, "SimpleCache")
                }
                initException = Cache.CacheException(message)
                return@init
            }

            // The uid is the hex name of the .uid file. For example, a file named "ff.uid" gives
            // uid 255.
            uid = findUid(files)
            if (uid == -1L) {
                try {
                    uid = createUid(cacheDir)
                    Logger.info("create new uid $uid", null, "SimpleCache")
                } catch (e: IOException) {
                    val message = "Failed to create cache UID: $cacheDir"
                    if (Logger.isLoggable(LogLevel.ERROR, "SimpleCache")) {
                        Logger.error(message, null, "SimpleCache")
                    }
                    initException = Cache.CacheException(message, e)
                    return@init
                }
            }

            // loadDirectory removes from the map each stored entry whose file name it finds on
            // disk. The keys left over belong to files that no longer exist, so they are then
            // dropped from storage.
            try {
                if (indexStorage != null) {
                    contentIndex.setUid(uid)
                    indexStorage.setUid(uid)
                    val map = indexStorage.load()
                    loadDirectory(cacheDir, true, files, map)
                    indexStorage.removeAllKeys(map.keys)
                } else {
                    loadDirectory(cacheDir, true, files, null)
                }
            } catch (e: IOException) {
                val message = "Failed to initialize cache indices: $cacheDir"
                if (Logger.isLoggable(LogLevel.ERROR, "SimpleCache")) {
                    Logger.error(message, null, "SimpleCache")
                }
                initException = Cache.CacheException(message, e)
                return@init
            }

            // Content entries that ended up with no spans are pruned before the index is
            // persisted. A failed store is only logged and does not mark startup as failed.
            contentIndex.removeEmpty()
            try {
                contentIndex.store("initialize")
            } catch (e: IOException) {
                if (Logger.isLoggable(LogLevel.ERROR, "SimpleCache")) {
                    Logger.error("Storing index file failed", e, "SimpleCache")
                }
            }
        }
        Logger.debug(
            "initializeLock end " + (Clock.System.now().toEpochMilliseconds() - startTime),
            null,
            "SimpleCache"
        )
    }

    private fun loadDirectory(
        directory: KFile,
        isRoot: Boolean,
        files: Array<KFile>?,
        map: HashMap<String, IndexEntry>?
    ) {
        // An empty or unreadable subfolder is deleted, but the top folder (isRoot true) is
        // kept.
        if (files == null || files.isEmpty()) {
            if (!isRoot) {
                directory.delete()
            }
            return
        }

        // Each file that survives the checks becomes a span, and a file that cannot be turned into
        // a span is deleted from disk.
        for (file in files) {
            val name = file.getName()
            // Names without a dot are the bucket folders made by startFile(). They are scanned
            // with isRoot false, so their files are not checked against the internal and uid
            // names.
            if (isRoot && name.indexOf('.') == -1) {
                loadDirectory(file, false, file.listFiles(), map)
                continue
            }

            if (isRoot && (ContentIndex.isInternal(name) || name.endsWith(".uid"))) {
                // Skip internal index files and the uid file
                continue
            }

            // -1 and TIME_UNSET are passed when index storage has no entry for the file. Removing
            // the entry from the map marks it as consumed for the cleanup after the scan.
            var length = -1L
            var lastTouchTimestamp = SimpleCacheSpan.TIME_UNSET
            val entry = map?.remove(name)
            if (entry != null) {
                length = entry.length()
                lastTouchTimestamp = entry.lastTouch()
            }
            val span: SimpleCacheSpan? =
                SimpleCacheSpan.createCacheEntry(file, length, lastTouchTimestamp, contentIndex)

            if (span != null) {
                addSpan(span, "loadDirectory")
            } else {
                file.delete()
            }
        }
    }

    /**
     * Registers the span under its key, creating the content entry if needed, adds its length to
     * totalSpace and notifies listeners and the evictor. Callers must hold lock.
     */
    private fun addSpan(span: SimpleCacheSpan, reason: String) {
        val key = span.key()
        val cachedContent = contentIndex.getOrAdd(key, reason)
        cachedContent.addSpan(span, reason)
        totalSpace += span.length()
        notifySpanAdded(span)
    }

    private fun notifySpanAdded(span: SimpleCacheSpan) {
        val spanListeners = listenersByKey.get(span.key())
        if (spanListeners != null) {
            // Per-key listeners are called from the most recently added to the oldest, and then
            // the evictor is called.
            for (i in spanListeners.indices.reversed()) {
                spanListeners[i].onSpanAdded(this, span)
            }
        }
        evictor.onSpanAdded(this, span)
    }

    /**
     * A span is stale when its file is gone or its on-disk length differs from the recorded
     * length. Stale spans are collected first and removed afterwards, so no content's spans change
     * while they are being iterated.
     */
    private fun removeStaleSpans() {
        val spansToBeRemoved: ArrayList<CacheSpan> = ArrayList()
        for (c in contentIndex.values()) {
            for (span in c.spans()) {
                if (span.file() == null || span.file()!!.length() != span.length()) {
                    spansToBeRemoved.add(span)
                }
            }
        }
        for (i in spansToBeRemoved.indices) {
            removeSpanInternal(spansToBeRemoved[i])
        }
    }

    /**
     * Only a span that its content entry actually removes is counted. In that case totalSpace
     * drops, the storage entry is deleted by file name (a failure there only logs a warning), an
     * emptied content entry is dropped and listeners hear of the removal. Otherwise it logs an
     * error and returns false.
     */
    private fun removeSpanInternal(span: CacheSpan): Boolean {
        val cachedContent = contentIndex.get(span.key())
        if (cachedContent != null && cachedContent.removeSpan(span)) {
            totalSpace -= span.length()
            if (indexStorage != null) {
                val fileName = span.file()!!.getName()
                try {
                    indexStorage.remove(fileName)
                } catch (e: IOException) {
                    if (Logger.isLoggable(LogLevel.WARNING, "SimpleCache")) {
                        Logger.warn("Failed to remove file index entry for: $fileName", e, "SimpleCache")
                    }
                }
            }
            contentIndex.removeIfEmpty(cachedContent.key(), "removeSpanInternal")
            val spanListeners = listenersByKey.get(span.key())
            if (spanListeners != null) {
                for (i in spanListeners.indices.reversed()) {
                    spanListeners.get(i).onSpanRemoved(this, span)
                }
            }
            evictor.onSpanRemoved(this, span)
            return true
        }
        Logger.error("Failed to remove span:  $this $span $cachedContent ${span.key()} ", null, "SimpleCache")
        return false
    }

    override fun addListener(listener: CacheEventListener) {
        lock.withLock { listeners.add(listener) }
    }

    /**
     * removeSpansForKey iterates this result while removeSpanInternal changes the same content,
     * which is why spans are handed out wrapped in a SnapshotSet.
     */
    private fun getSpans(key: String): Set<CacheSpan> {
        initialize()
        return lock.withLock {
            StrictModeChecker.check(!strictMode)
            val cachedContent: ContentInfo? = contentIndex.get(key)
            return@withLock if (cachedContent == null || cachedContent.isEmpty()) SetUtils.emptySet() else SnapshotSet(
                cachedContent.spans()
            )
        }
    }

    /**
     * Does not check initException, so after a failed startup it reports whatever was counted
     * before the failure.
     */
    override fun getUsedSpace(): Long {
        initialize()
        return lock.withLock {
            StrictModeChecker.check(!strictMode)
            totalSpace
        }
    }

    /**
     * Blocks until the range can be read from the cache or locked for writing.
     */
    override fun startReadWrite(key: String, position: Long, length: Long): CacheSpan = lock.withLock {
        // Startup errors are raised to the caller here, before any lookup takes place.
        initialize()
        StrictModeChecker.check(!strictMode)
        throwIfInitFailed()
        // A null result means another writer holds the range. The thread awaits on lock and
        // retries after commitFile or releaseHoleSpan calls signalAll.
        while (true) {
            val span = startReadWriteNonBlocking(key, position, length)
            if (span != null) return@withLock span
            lock.await()
        }
        error("unReachable")
    }

    /**
     * Throws the same stored exception on every call after a failed startup.
     */
    private fun throwIfInitFailed() = lock.withLock {
        initException?.let { throw it }
    }

    override fun startReadWriteNonBlocking(
        key: String, position: Long, length: Long
    ): CacheSpan? = lock.withLock {
        initialize()
        StrictModeChecker.check(!strictMode)
        throwIfInitFailed()
        var span: SimpleCacheSpan
        val cachedContent = contentIndex.get(key)
        // A key with no content entry yields a lookup span, a hole, for the requested range.
        span = if (cachedContent == null) {
            SimpleCacheSpan.createLookup(key, position, length)
        } else {
            // If the lookup returns a cached span whose file is missing or has the wrong length,
            // all stale spans are purged and the lookup is repeated. The loop ends with either a
            // valid cached span or a hole.
            while (true) {
                span = cachedContent.lookup(position, length)
                if (!span.isCached()) {
                    break
                }
                val file = span.file()
                if (file == null || file.length() != span.length()) {
                    removeStaleSpans()
                } else {
                    break
                }
            }
            span
        }
        if (span.isCached()) {
            return@withLock touchSpan(key, span)
        }
        // getOrAdd makes sure a content entry exists, which startFile later assumes with
        // get(key)!!. The range is locked using the looked-up span's length rather than the
        // requested length.
        val cachedContentIfExists = contentIndex.getOrAdd(key, "startReadWriteNonBlocking")
        if (!cachedContentIfExists.lockRange(position, span.length())) {
            Logger.info("span locked range $position ${span.length()}")
            return@withLock null
        }
        Logger.info("span to lock range $position ${span.length()}")
        return@withLock span
    }

    /**
     * Stamps the span with the current time. With index storage the time goes into storage, where
     * a failure only logs a warning; without it, updateFile asks the content entry to update the
     * file itself. Listeners get both the old and the new span, and the caller must use the
     * returned one.
     */
    private fun touchSpan(
        key: String, span: SimpleCacheSpan
    ): SimpleCacheSpan {
        if (!touchOnRead) {
            return span
        }
        val fileName: String = span.file()!!.getName()
        val length = span.length()
        val lastTouchTimestamp = Clock.System.now().toEpochMilliseconds()
        var updateFile = false
        if (indexStorage != null) {
            try {
                indexStorage.update(fileName, length, lastTouchTimestamp)
            } catch (e: IOException) {
                if (Logger.isLoggable(LogLevel.WARNING, "SimpleCache")) {
                    Logger.warn("Failed to update index with new touch timestamp.", e, "SimpleCache")
                }
            }
        } else {
            updateFile = true
        }
        val cachedContent = contentIndex.get(key)!!
        val newSpan = cachedContent.touch(span, lastTouchTimestamp, updateFile)
        val spanListeners = listenersByKey.get(span.key())
        if (spanListeners != null) {
            for (i in spanListeners.indices.reversed()) {
                spanListeners.get(i).onSpanTouched(this, span, newSpan)
            }
        }
        evictor.onSpanTouched(this, span, newSpan)
        return newSpan
    }

    /**
     * The range must already be locked through startReadWriteNonBlocking, which also created the
     * content entry that the !! relies on.
     */
    override fun startFile(key: String, position: Long, length: Long): KFile = lock.withLock {
        initialize()
        StrictModeChecker.check(!strictMode)
        throwIfInitFailed()
        val cachedContent: ContentInfo = contentIndex.get(key)!!
        StrictModeChecker.check(cachedContent.isRangeLocked(position, length))
        // If the root folder has vanished, it is recreated and spans whose files went with it are
        // purged.
        if (!cacheDir.exists()) {
            createDirectory(cacheDir)
            removeStaleSpans()
        }
        // The evictor learns the key and expected length before the file is created.
        evictor.onStartFile(this, key, length)
        // A random bucket from 0 to 9, for example root/7. The name has no dot, which is how
        // loadDirectory tells bucket folders apart from cache files.
        var fileDir = createFile(cacheDir.getAbsolutePath() + SystemPathSeparator + random.nextInt(10))
        if (!fileDir.exists()) {
            createDirectory(fileDir)
        }
        val lastTouchTimestamp = Clock.System.now().toEpochMilliseconds()
        // The file name is built from the content id, the position and the timestamp, and the span
        // is only registered later by commitFile.
        fileDir = SimpleCacheSpan.getCacheFile(
            fileDir,
            cachedContent.id(),
            position,
            lastTouchTimestamp
        )
        return@withLock fileDir
    }

    override fun commitFile(file: KFile, length: Long) {
        initialize()
        lock.withLock {
            StrictModeChecker.check(!strictMode)
            if (!file.exists()) {
                // The file was already removed, so ignore.
                Logger.error("commit file not exist " + file.getAbsolutePath(), null, "SimpleCache")
                // This return leaves commitFile from inside the inline lambda, and withLock's
                // finally still releases the lock.
                return
            }
            if (length == 0L) {
                file.delete()
                Logger.error("commit file length is 0 " + file.getAbsolutePath(), null, "SimpleCache")
                return
            }
            // Rebuilds a span from the written file and the committed length, with no touch time.
            val span = StrictModeChecker.check(
                SimpleCacheSpan.createCacheEntry(
                    file,
                    length,
                    SimpleCacheSpan.TIME_UNSET,
                    contentIndex
                )
            )
            val cachedContent = StrictModeChecker.check(contentIndex.get(span.key()))
            StrictModeChecker.check(cachedContent.isRangeLocked(span.position(), span.length()))
            val contentLength = ContentMetadata.getContentLength(cachedContent.metadata())
            // When the content length is known, the span must end within it. For example, position
            // 900 with length 200 against a content length of 1000 fails the check.
            if (contentLength != -1L) {
                StrictModeChecker.check(
                    (span.position() + span.length()) <= contentLength,
                    "span size ill " + span.position() + " " + span.length() + " " + contentLength
                )
            }
            // A storage failure aborts the commit before the span is registered.
            if (indexStorage != null) {
                val fileName = file.getName()
                try {
                    indexStorage.update(fileName, span.length(), span.lastTouch())
                } catch (e: IOException) {
                    throw Cache.CacheException(e)
                }
            }
            addSpan(span, "commitFile")
            try {
                contentIndex.store("commitFile")
            } catch (e: IOException) {
                throw Cache.CacheException(e)
            }
            Logger.info("commit file unlockRange ${span.position()}", null, "SimpleCache")
            // Wakes writers blocked in startReadWrite so they look the range up again.
            lock.signalAll()

            val key = span.key()
            val totalLength = getContentLength(key)
            // With a total length of 1000, listeners are told only once the spans from position 0
            // cover at least 1000 bytes.
            if (totalLength != -1L && getCachedBytes(key, 0, Long.MAX_VALUE) >= totalLength) {
                for (listener in listeners) {
                    listener.onCacheCommitted(span.key())
                }
            }
        }
    }

    /**
     * A writer that locked a hole but will not commit it unlocks the range by its start position
     * here. An emptied content entry is then dropped and waiters are woken.
     */
    override fun releaseHoleSpan(span: CacheSpan, reason: String) {
        initialize()
        lock.withLock {
            StrictModeChecker.check(!strictMode)
            val cachedContent: ContentInfo = contentIndex.get(span.key())!!
            Logger.info("releaseHoleSpan unlockRange ${span.position()}", null, "SimpleCache")
            cachedContent.unlockRange(span.position())
            contentIndex.removeIfEmpty(cachedContent.key(), "$reason-releaseHoleSpan")
            lock.signalAll()
        }
    }

    override fun removeSpansForKey(key: String) = lock.withLock {
        initialize()
        StrictModeChecker.check(!strictMode)
        for (span in getSpans(key)) {
            removeSpanInternal(span)
        }
    }

    override fun removeSpan(span: CacheSpan): Boolean = lock.withLock {
        initialize()
        StrictModeChecker.check(!strictMode)
        return@withLock removeSpanInternal(span)
    }

    override fun getCachedBytes(key: String, position: Long, length: Long): Long {
        initialize()
        return lock.withLock {
            StrictModeChecker.check(!strictMode)
            val contentInfo = contentIndex.get(key)
            // An unknown key has nothing cached.
            if (contentInfo != null) contentInfo.getCachedBytes(position, length) else 0L
        }
    }

    /**
     * The mutations are persisted at once, and a failed store is thrown to the caller as a
     * CacheException.
     */
    override fun applyContentMetadata(key: String, mutations: ContentMetadataMutations) {
        initialize()
        lock.withLock {
            StrictModeChecker.check(!strictMode)
            throwIfInitFailed()
            contentIndex.applyMetadata(key, mutations)
            try {
                contentIndex.store("applyContentMetadataMutations")
            } catch (e: IOException) {
                throw Cache.CacheException(e)
            }
        }
    }

    override fun getContentMetadata(key: String): ContentMetadata = lock.withLock {
        initialize()
        StrictModeChecker.check(!strictMode)
        return@withLock contentIndex.getMetadata(key)
    }

    /**
     * A total length of zero or less is reported as -1, the same value used for an unknown key.
     */
    override fun getContentLength(key: String): Long = lock.withLock {
        initialize()
        val metadata = contentIndex.get(key) ?: return@withLock -1L
        val length = ContentMetadata.getTotalLength(metadata.metadata())
        return@withLock if (length > 0) length else -1L
    }

    /**
     * "unknown" covers both an unknown key and metadata that has no type.
     */
    override fun getContentType(key: String): String = lock.withLock {
        initialize()
        val metadata: ContentInfo = contentIndex.get(key) ?: return@withLock "unknown"
        return@withLock ContentMetadata.getContentType(metadata.metadata()) ?: "unknown"
    }

    /**
     * Shared by every instance in the process, so the folder claims cover all instances.
     */
    companion object CacheUtil {
        private val uidLock = SynchronizedObject()
        private val lockedFolders = HashSet<KFile>()

        /**
         * HashSet.add returns false when an equal folder is already in the set.
         */
        private fun lockFolder(dir: KFile): Boolean = uidLock.withLock {
            lockedFolders.add(dir)
        }

        /**
         * The first .uid file with a valid hex name wins. A malformed one is deleted and the scan
         * goes on, and -1 means none was found.
         */
        private fun findUid(files: Array<KFile>): Long {
            for (file in files) {
                val name = file.getName()
                if (name.endsWith(".uid")) {
                    try {
                        // The uid is the hex file name before the extension.
                        val uidString = name.substring(0, name.indexOf('.'))
                        return uidString.toLong(16)
                    } catch (e: NumberFormatException) {
                        if (Logger.isLoggable(LogLevel.ERROR, "SimpleCache")) {
                            Logger.error("Malformed UID file: $file", e, "SimpleCache")
                        }
                        file.delete()
                    }
                }
            }
            return -1
        }

        private fun createDirectory(dir: KFile) {
            // mkdirs can return false when the folder already exists, so it only fails when no
            // directory is there afterwards.
            if (!dir.mkdirs() && !dir.isDirectory()) {
                val message = "Failed to create cache directory: $dir"
                if (Logger.isLoggable(LogLevel.ERROR, "SimpleCache")) {
                    Logger.error(message, null, "SimpleCache")
                }
                throw Cache.CacheException(message)
            }
        }

        private fun createUid(cacheDir: KFile): Long {
            val random = Random.Default.nextLong()
            // abs(Long.MIN_VALUE) overflows and stays negative, so that value maps to 0. This
            // keeps the uid non-negative and distinct from -1.
            val uid = if (random == Long.MIN_VALUE) 0L else abs(random)
            val fileName = uid.toString(16)
            val uidFile = createFile(cacheDir.getAbsolutePath() + SystemPathSeparator + "$fileName.uid")
            // createNewFile returns false if the file exists. The resulting IOException is caught
            // in initialize() and stored as initException.
            if (!uidFile.createNewFile()) {
                throw IOException("Failed to create UID file: $uidFile")
            }
            return uid
        }
    }
}

/**
 * unlock runs in finally, so exceptions and non-local returns out of the block still release the
 * lock.
 */
private inline fun <T> SynchronizedObject.withLock(block: () -> T): T {
    lock()
    try {
        return block()
    } finally {
        unlock()
    }
}

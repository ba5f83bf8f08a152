/*
 * Keeps a disk cache of byte ranges (spans) for string keys in one directory. It tracks them in a
 * ContentIndex, an optional FileIndex and a running total of used bytes. Construction claims the
 * directory in a process-wide set and starts a one-time load on a background thread. Most public
 * calls also run initialize() first, so whichever caller gets the lock first does the load, and
 * later callers return at once. A reader or writer calls startReadWrite or
 * startReadWriteNonBlocking, which returns either a cached span to read or a locked uncached hole;
 * the writer then fills a file from startFile and adds it with commitFile, or gives the hole back
 * with releaseHoleSpan. Both commitFile and releaseHoleSpan wake threads waiting in
 * startReadWrite.
 */
package com.norvitix.lib.cache.impl

import com.norvitix.lib.nocache.CacheConfig
import com.norvitix.lib.cache.impl.Cache.CacheException
import com.norvitix.lib.cache.impl.Cache.CacheListener
import com.norvitix.lib.io.CacheFile
import com.norvitix.lib.io.CacheFileFactory
import com.norvitix.lib.io.CacheThreadGuard
import com.norvitix.lib.cache.core.util.SortedSets
import com.norvitix.lib.io.SpanSetView
import com.norvitix.lib.cache.core.util.d
import com.norvitix.lib.cache.core.util.e
import com.norvitix.lib.cache.core.util.w
import com.norvitix.lib.platform.lock.SynchronizedObject
import com.norvitix.lib.platform.lock.withLock

import java.io.IOException

import kotlin.math.abs
import kotlin.random.Random
import kotlin.time.Clock
import kotlin.time.ExperimentalTime

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.newSingleThreadContext
import kotlinx.io.files.SystemPathSeparator

/**
 * Instance state is read and changed under lock, and listeners and the evictor hear of each span
 * that addSpan, touchSpan or removeSpanInternal adds, touches or removes.
 */
@OptIn(ExperimentalTime::class)
class SimpleCache(
    private val cacheDir: CacheFile, private val evictor: CacheEvictor,
    private val contentIndex: ContentIndex,
    private val indexFile: FileIndex?,
) : Cache {

    /**
     * Guards the index, counters and flags, and is also the wait/signal point that startReadWrite
     * blocks on until a range is released or committed.
     */
    private val lock = SynchronizedObject()
    /**
     * This single-thread context only runs the initial load off the constructing thread, and is
     * closed once that load ends.
     */
    private val dispatcher = newSingleThreadContext("SimpleCache-Init")

    /**
     * Each callback is told a key's name once commitFile finds every byte of that key's known
     * total length cached.
     */
    private val fileCallbacks: MutableList<CacheConfig> = mutableListOf()

    /**
     * Runs before the later fields are set, so a second instance for the same folder fails before
     * it touches anything on disk.
     */
    init {
        if (!tryLockFolder(cacheDir)) {
            throw IllegalStateException("Another SimpleCache instance uses the folder: $cacheDir")
        }
    }

    /**
     * Listener lists per content key; the callers below walk each list from its last index down.
     */
    private val listeners = HashMap<String, ArrayList<CacheListener>>()
    private val random = Random
    /**
     * Read once at construction; when false, touchSpan returns spans unchanged and does no index
     * or listener work.
     */
    private val touchOnAccess = evictor.requiresTouch()

    /**
     * Stays UID_UNSET until initialize() reads or creates the uid file; createUid only yields
     * non-negative values, so a loaded uid never equals UID_UNSET.
     */
    private var uid: Long = UID_UNSET
    /**
     * Sum of the lengths of spans added by addSpan, less those removed by removeSpanInternal.
     */
    private var totalSpace: Long = 0
    private var previousLockFlag: Boolean = false
    /**
     * Set when initialize() fails; checkInitializationError rethrows it on later calls, and the
     * load is never retried because initialized is already true.
     */
    private var initializationError: CacheException? = null

    /**
     * Set at the start of the first initialize() run, so a failed load is not repeated.
     */
    private var initialized: Boolean = false

    companion object {
        private const val SEPARATOR = '.'

        /** The suffix used for file containing a unique identifier for the cache instance.  */
        private const val UID_FILE_SUFFIX = ".uid"

        /** Value for uid when unset.  */
        const val UID_UNSET: Long = -1
        private const val LENGTH_UNSET: Long = -1
        private const val TIME_UNSET: Long = Long.MIN_VALUE + 1
        private const val HEXADECIMAL_RADIX = 16
        private const val TAG = "SimpleCache"
        /**
         * Process-wide set of directories held by live instances; HashSet.add returns false for a
         * folder already present, which makes the constructor throw.
         */
        private val lockedFolders = HashSet<CacheFile>()
        private val staticLock = SynchronizedObject()

        private fun tryLockFolder(folder: CacheFile) = staticLock.withLock {
            return@withLock lockedFolders.add(folder)
        }

        private fun createFolder(folder: CacheFile) {
            folder.mkdirs()
        }

        /**
         * Returns the first uid file that parses. For example "1a2b.uid" gives the text before the
         * first '.', "1a2b", which parses in base 16 as 6699. A name such as ".uid" yields an
         * empty string, fails to parse, is logged and deleted, and the scan goes on.
         */
        private fun findUidFile(files: Array<CacheFile>): Long {
            for (file in files) {
                val fileName = file.name()
                if (fileName.endsWith(UID_FILE_SUFFIX)) {
                    try {
                        val uidString = fileName.substring(0, fileName.indexOf(SEPARATOR))
                        return uidString.toLong(radix = HEXADECIMAL_RADIX)
                    } catch (e: NumberFormatException) {
                        e(TAG, e) { "Malformed UID file: $file" }
                        file.delete()
                    }
                }
            }
            return UID_UNSET
        }


        /**
         * Long.MIN_VALUE is replaced by 0 because abs(Long.MIN_VALUE) overflows and stays
         * negative; every other value becomes non-negative. A uid of 255 gives the file "ff.uid"
         * in the folder, which findUidFile will parse back to 255.
         */
        private fun createUid(folder: CacheFile): Long {
            var uid = Random.nextLong()
            if (uid == Long.MIN_VALUE) {
                uid = 0
            }
            uid = abs(uid)
            val hexUid: String = uid.toString(radix = HEXADECIMAL_RADIX)
            val hexUidFile = CacheFileFactory
                .create(folder.path() + SystemPathSeparator + hexUid + UID_FILE_SUFFIX)
            hexUidFile.createNewFile()
            return uid
        }
    }

    /**
     * Placed after the property initializers, so the fields are set before the background load can
     * read them; the dispatcher is closed when the load ends, whether it succeeded or not.
     */
    init {
        val scope = CoroutineScope(dispatcher)
        scope.launch {
            initialize()
        }.invokeOnCompletion { dispatcher.close() }
    }

    /**
     * Runs the load once under lock: ensure the folder, read or create the uid, load the indices,
     * scan the directory into spans, then commit and store the content index. Any failure before
     * the commit is kept in initializationError and ends the load early.
     */
    private fun initialize() {
         lock.withLock {
             if (initialized) return
             initialized = true
             CacheThreadGuard.check(!previousLockFlag)
             if (!cacheDir.exists()) {
                 try {
                     createFolder(cacheDir)
                 } catch (e: CacheException) {
                     initializationError = e
                     return
                 }
             }
             // The root listing is taken once and used both for the uid search and for the
             // directory scan.
             val files = cacheDir.listFiles()
             uid = findUidFile(files)
             if (uid == UID_UNSET) {
                 try {
                     uid = createUid(cacheDir)
                     d(TAG) { "create new uid $uid" }
                 } catch (e: IOException) {
                     val msg = "Failed to create cache UID: $cacheDir"
                     e(TAG) { msg }
                     initializationError = CacheException(message = msg, e)
                     return
                 }
             }

             try {
                 contentIndex.initialize(uid)
                 if (indexFile != null) {
                     indexFile.initialize(uid)
                     // loadDirectory removes each key it matches to a file, so after the scan
                     // cachedKeys holds only index entries that had no file, and those names are
                     // passed to removeUnused.
                     val cachedKeys = indexFile.load()
                     loadDirectory(cacheDir, true, files, cachedKeys)
                     indexFile.removeUnused(cachedKeys.keys)
                 } else {
                     loadDirectory(cacheDir, true, files, null)
                 }
             } catch (e: IOException) {
                 val msg = "Failed to initialize cache indices: $cacheDir"
                 e(TAG) { msg }
                 initializationError = CacheException(message = msg, e)
                 return
             }

             // A failed store is only logged here, so the cache still starts with the in-memory
             // index that was just built.
             contentIndex.commit()
             try {
                 contentIndex.store("initialize")
             } catch (e: IOException) {
                 e(TAG, e) { "Storing index file failed" }
             }
         }
    }

    /**
     * Traverses a directory, leaving unrecognized files untouched and adding [SimpleCache]
     * owned files to their respective [CachedContent].
     *
     *
     * Empty directories are deleted.
     *
     * @param directory Directory to be read.
     * @param isRoot If `true`, directory is assumed to be top level directory.
     * @param files Files contained in [directory].
     * @param cachedKeys Keys loaded from index. Null if no index is used.
     */
    private fun loadDirectory(
        directory: CacheFile,
        isRoot: Boolean,
        files: Array<CacheFile>,
        cachedKeys: java.util.HashMap<String, SpanEntry>?
    ) {
        // An empty subdirectory is deleted, but the root directory is kept even when empty.
        if (files == null || files.isEmpty()) {
            if (!isRoot) {
                directory.delete()
            }
            return
        }
        for (file in files) {
            val fileName: String = file.name()
            // Root entries without a '.' are treated as subdirectories, like the "0".."9" folders
            // made by startFile. Index and uid files at the root are skipped. Any other file
            // becomes a span, or is deleted if SimpleCacheSpan.create rejects it.
            if (isRoot && fileName.indexOf(SEPARATOR) == -1) {
                val subFiles: Array<CacheFile> = file.listFiles()
                loadDirectory(file, false, subFiles, cachedKeys)
            } else if (!isRoot || !ContentIndex.isIndexFile(fileName) && !fileName
                    .endsWith(UID_FILE_SUFFIX)
            ) {
                // These stay unset when the file has no index entry, and SimpleCacheSpan.create
                // gets the unset values.
                var length = LENGTH_UNSET
                var lastTouchTimestamp = TIME_UNSET
                // Removing the entry, rather than only reading it, is what leaves just the
                // unmatched keys for removeUnused in initialize().
                val spanEntry: SpanEntry? = cachedKeys?.remove(fileName)
                if (spanEntry != null) {
                    length = spanEntry.length()
                    lastTouchTimestamp = spanEntry.lastTouch()
                }
                val span = SimpleCacheSpan.create(file, length, lastTouchTimestamp, contentIndex)
                if (span != null) {
                    addSpan(span, "loadDirectory")
                } else {
                    file.delete()
                }
            }
        }
    }

    /**
     * Adds the given [SimpleCacheSpan] to the in-memory indexes. Also calls
     * [CacheEvictor.onSpanAdded].
     */
    private fun addSpan(span: SimpleCacheSpan, debugTag: String) {
        // The two-argument lookup returns a non-null CachedContent to add the span to.
        val cachedContent = contentIndex[span.key(), debugTag]
        cachedContent.addSpan(span, debugTag)
        totalSpace += span.length()
        notifySpanAdded(span)
    }

    private fun notifySpanAdded(span: SimpleCacheSpan) {
        // Walking from the last index down keeps the loop valid if a listener removes itself from
        // the list during its callback.
        listeners[span.key()]?.let { listenersForKey ->
            for (i in listenersForKey.size - 1 downTo 0) {
                listenersForKey[i].onSpanAdded(this, span)
            }
        }
        evictor.onSpanAdded( /* cache= */this, span)
    }

    // Drops spans whose backing file is missing or no longer has the span's length.
    private fun removeInconsistentSpans() {
        // Spans are collected first and removed afterwards, so no CachedContent's span set changes
        // while it is being iterated.
        val spansToBeRemoved = ArrayList<CacheSpan>()
        for (cachedContent in contentIndex.values()) {
            for (span in cachedContent.spans()) {
                val file = span.file()
                // A span with no file, or whose file length differs from the recorded length (for
                // example 4096 recorded but 0 on disk), is treated as lost.
                if (file == null || file.length() != span.length()) {
                    spansToBeRemoved.add(span)
                }
            }
        }
        for (i in spansToBeRemoved.indices) {
            removeSpanInternal(spansToBeRemoved[i])
        }
    }

    /**
     * Removes the given [CacheSpan] from the index and notifies the listeners and the evictor.
     * Assumes cache lock is held.
     */
    private fun removeSpanInternal(span: CacheSpan): Boolean {
        val cachedContent = contentIndex[span.key()]
        // Only when the span was really found in its content are the total, the file index, the
        // listeners and the evictor updated.
        if (cachedContent != null && cachedContent.removeSpan(span)) {
            totalSpace -= span.length()
            if (indexFile != null) {
                val fileName = span.file()!!.name()
                try {
                    indexFile.remove(fileName)
                } catch (e: IOException) {
                    // A failed index removal is only logged; the span is still gone from memory
                    // and from totalSpace.
                    w(TAG, e) { "Failed to remove file index entry for: $fileName" }
                }
            }
            // Called after each successful removal, so ContentIndex can drop the content entry for
            // this key.
            contentIndex.remove(cachedContent.key(),"removeSpanInternal")
            listeners[span.key()]?.let { listenersForKey ->
                for (i in listenersForKey.size - 1 downTo 0) {
                    listenersForKey[i].onSpanRemoved(this, span)
                }
            }
            evictor.onSpanRemoved(this, span)
            return true
        }
        // Reached when the key has no content or the span is not in it; nothing is changed and
        // false is returned.
        e(TAG) { "Failed to remove span:  $this $span ${cachedContent} ${span.key()} " }
        return false
    }

    override fun addFileCallback(callback: CacheConfig) {
        lock.withLock {
            fileCallbacks.add(callback)
        }
    }

    private fun getCachedSpans(key: String): Set<CacheSpan> {
        initialize()
        lock.withLock {
            CacheThreadGuard.check(!previousLockFlag)
            val cachedContent = contentIndex.get(key)
            // An unknown or empty key gives an empty set instead of null.
            return if (cachedContent == null || cachedContent.isEmpty()) {
                SortedSets.empty()
            } else {
                SpanSetView(cachedContent.spans())
            }
        }
    }

    override fun getUsedSpace(): Long {
        initialize()
        lock.withLock {
            CacheThreadGuard.check(!previousLockFlag)
            return totalSpace
        }
    }

    /**
     * Retries the non-blocking call; each null means another caller holds the range, so the thread
     * waits on lock until signalAll in commitFile or releaseHoleSpan wakes it to try again.
     */
    override fun startReadWrite(key: String, position: Long, length: Long): CacheSpan {
        initialize()
        lock.withLock {
            CacheThreadGuard.check(!previousLockFlag)
            checkInitializationError()
            var reLockSpan:CacheSpan?
            while (true) {
                reLockSpan = startReadWriteNonBlocking(key, position, length)
                if (reLockSpan != null) {
                    break
                }
                lock.await()
            }
            return reLockSpan!!
        }
    }

    /**
     * Called only by the mutating entry points shown; getUsedSpace and the metadata getters answer
     * even after a failed load.
     */
    private fun checkInitializationError() {
        lock.withLock {
            val exception = initializationError
            if (exception != null) {
                throw exception
            }
        }
    }

    override fun startReadWriteNonBlocking(key: String, position: Long, length: Long): CacheSpan? {
        initialize()
        lock.withLock {
            CacheThreadGuard.check(!previousLockFlag)
            checkInitializationError()
            val cachedContent = contentIndex[key]
            val span: SimpleCacheSpan = if (cachedContent != null) {
                var floorSpan = cachedContent.floorSpan(position, length)
                // A cached floor span whose file no longer matches its length sets off a full
                // sweep of inconsistent spans, and the lookup is repeated until it returns a
                // usable span or a hole.
                while (floorSpan.isCached && floorSpan.file()?.length() != floorSpan.length()) {
                    removeInconsistentSpans()
                    floorSpan = cachedContent.floorSpan(position, length)
                }
                floorSpan
            } else {
                // An unknown key yields a hole span, which the branch below then tries to lock
                // through a newly made content entry.
                SimpleCacheSpan.createHole(key, position, length)
            }

            // A cached span is touched and returned for reading; a hole is returned only if its
            // range could be locked, for example lock(1000, 500) for a 500-byte hole at 1000, and
            // null means another caller already holds it.
            return if (span.isCached) {
                touchSpan(key, span)
            } else {
                // floor span is not cached
                contentIndex.get(key, "startReadWriteNonBlocking").let { content ->
                    if (content.lock(position, span.length())) {
                        d { "span to lock range $position ${span.length()}" }
                        return span
                    } else {
                        d { "span locked range $position ${span.length()}" }
                        return null
                    }
                }
            }
        }
    }

    /**
     * Touches the given [SimpleCacheSpan], making it the most recently used span, and notifies
     * the listeners and the evictor.
     *
     * @param key The key of the span's content.
     * @param span The [SimpleCacheSpan] to touch.
     * @return The touched span, or [span] itself if the evictor doesn't require touching.
     */
    private fun touchSpan(key: String, span: SimpleCacheSpan): SimpleCacheSpan {
        // With touching off, the same span object comes back and listeners and the evictor are not
        // called.
        if (!touchOnAccess) {
            return span
        }
        val spanFile = span.file()!!
        val length = span.length()
        val lastTouchTimestamp = Clock.System.now().toEpochMilliseconds()
        var updateFile = false
        // With a FileIndex the new timestamp goes to the index and updateFile stays false; without
        // one, updateFile = true asks CachedContent.touch to record it with the span itself.
        if (indexFile != null) {
            try {
                indexFile.update( /* name= */spanFile.name(), length, lastTouchTimestamp)
            } catch (e: IOException) {
                w(TAG, e) { "Failed to update index with new touch timestamp." }
            }
        } else {
            updateFile = true
        }
        val content = contentIndex[key]!!
        // Listeners and the evictor get both the old span and the span returned here, and callers
        // must use the returned one.
        val newSpan = content.touch(span, lastTouchTimestamp, updateFile)
        // Notify listeners and evictor
        listeners[span.key()]?.let { listenersForKey ->
            for (i in listenersForKey.size - 1 downTo 0) {
                listenersForKey[i].onSpanTouched(this, span, newSpan)
            }
        }
        evictor.onSpanTouched(this, span, newSpan)
        return newSpan
    }

    /**
     * The caller must already hold a lock on this range, gained from a hole returned by
     * startReadWrite or startReadWriteNonBlocking; otherwise the checks below fail.
     */
    override fun startFile(key: String, position: Long, maxLength: Long): CacheFile {
        initialize()
        lock.withLock {
            CacheThreadGuard.check(!previousLockFlag)
            checkInitializationError()
            val cachedContent = contentIndex[key]!!
            CacheThreadGuard.check(cachedContent.isLocked(position, maxLength))
            // If the root directory vanished, it is made again and spans whose files went with it
            // are dropped, so no later lookup returns a missing file.
            if (!cacheDir.exists()) {
                createFolder(cacheDir)
                // For some reason the cache directory doesn't exist. Make sure that we don't return a span
                // with a deleted cache file.
                removeInconsistentSpans()
            }
            // The evictor hears of the write of up to maxLength bytes before the file is made.
            evictor.onStartFile( /* cache= */this, key, maxLength)
            // Files are spread over ten subfolders named 0 to 9; these names have no '.', so
            // loadDirectory scans them as subdirectories on the next load.
            val file = CacheFileFactory.create(cacheDir.path() + SystemPathSeparator +  random.nextInt(10))
            if (!file.exists()) {
                createFolder(file)
            }
            val lastTouchTimestamp = Clock.System.now().toEpochMilliseconds()
            return SimpleCacheSpan.createCacheFile(file, cachedContent.id(), position, lastTouchTimestamp)
        }
    }

    /**
     * Commits a file into the cache.
     */
    override fun commitFile(file: CacheFile, length: Long) {
        // Adds a written file as a span of its range. A missing file is only logged, and a
        // zero-length file is deleted; neither adds a span.
        initialize()
        lock.withLock {
            CacheThreadGuard.check(!previousLockFlag)
            if (!file.exists()) {
                e(TAG) { "commit file not exist ${file.path()}" }
                return
            }
            if (length == 0L) {
                file.delete()
                e(TAG) { "commit file length is 0 ${file.path()}" }
                return
            }
            val span: SimpleCacheSpan = CacheThreadGuard.check(
                SimpleCacheSpan.create(
                    file,
                    length,
                    TIME_UNSET,
                    contentIndex
                )
            )
            val content: CachedContent? = contentIndex[span.key()]
            CacheThreadGuard.check(content)
            // The span's range must still be locked by the writer that got it from startFile.
            CacheThreadGuard.check(content!!.isLocked(span.position(), span.length()))
            val contentLength: Long = ContentMetadata.lengthOf(content.metadata())
            // When the total length is known, the span must end within it: position 900 with
            // length 200 gives 1100, which fails against a content length of 1000.
            if (contentLength != LENGTH_UNSET) {
                CacheThreadGuard.check(
                    span.position() + span.length() <= contentLength,
                    "span size ill ${span.position()} ${span.length()} $contentLength"
                )
            }
            // An index update failure throws before addSpan, so the span is not added and
            // totalSpace does not change.
            if (indexFile != null) {
                val fileName = file.name()
                try {
                    indexFile.update( /* name= */fileName, span.length(), span.lastTouch())
                } catch (e: IOException) {
                    throw CacheException(cause = e)
                }
            }
            addSpan(span, "commitFile")
            try {
                contentIndex.store("commitFile")
            }catch (e: IOException) {
                throw CacheException(cause = e)
            }
            d(TAG) { "commit file unlockRange ${span.position()}" }
            // Wakes threads blocked in startReadWrite so they look at the range again.
            lock.signalAll()

            // Callbacks fire only when the whole content is cached: a total of 1000 with 1000
            // bytes cached from position 0 notifies each callback with the key.
            val totalLength = getContentLength(span.key())
            if (totalLength != LENGTH_UNSET
                && getCachedBytes(span.key(), 0, Long.MAX_VALUE) >= totalLength
            ) {
                for (i in 0 until  fileCallbacks.size) {
                    val callback = fileCallbacks[i]
                    callback.onFileCommitted(span.key())
                }
            }
        }
    }

    /**
     * Gives back a hole that was locked but not filled: its lock is released by start position,
     * the content entry is offered for removal, and waiters are woken.
     */
    override fun releaseHoleSpan(span: CacheSpan, reason: String) {
        initialize()
        lock.withLock {
            CacheThreadGuard.check(!previousLockFlag)
            val content = contentIndex[span.key()]!!
            d(TAG) { "releaseHoleSpan unlockRange ${span.position()}" }
            content.unlock(span.position())
            contentIndex.remove(content.key(),"$reason-releaseHoleSpan")
            lock.signalAll()
        }
    }

    override fun removeSpansForKey(key: String) {
        initialize()
        lock.withLock {
            CacheThreadGuard.check(!previousLockFlag)
            // Each cached span of the key goes through removeSpanInternal, so the index, listeners
            // and evictor are updated for each one.
            for (span in getCachedSpans(key)) {
                removeSpanInternal(span)
            }
        }
    }

    override fun removeSpan(span: CacheSpan): Boolean {
        initialize()
        lock.withLock {
            CacheThreadGuard.check(!previousLockFlag)
            return removeSpanInternal(span)
        }
    }

    /**
     * An unknown key returns -length, so asking about 4096 bytes of an absent key gives -4096.
     */
    override fun getCachedBytes(key: String, position: Long, length: Long): Long {
        initialize()
        lock.withLock {
            CacheThreadGuard.check(!previousLockFlag)
            val cachedContent = contentIndex[key]
            return cachedContent?.getCachedBytes(position, length) ?: -length
        }
    }

    /**
     * Unlike the load in initialize(), a failed store here is thrown to the caller as a
     * CacheException.
     */
    override fun applyContentMetadataMutations(key: String, mutations: ContentMetadataMutations) {
        initialize()
        lock.withLock {
            CacheThreadGuard.check(!previousLockFlag)
            checkInitializationError()
            contentIndex.applyMutations(key, mutations)
            try {
                contentIndex.store("applyContentMetadataMutations")
            } catch (e: IOException) {
                throw CacheException(cause = e)
            }
        }
    }

    override fun getContentMetadata(key: String): ContentMetadata {
        initialize()
        lock.withLock {
            CacheThreadGuard.check(!previousLockFlag)
            return contentIndex.getMetadata(key)
        }
    }

    /**
     * A non-positive total length is reported as LENGTH_UNSET: a stored 0 gives -1, the same as an
     * unknown key.
     */
    override fun getContentLength(key: String): Long {
        initialize()
        lock.withLock {
            val cachedContent = contentIndex[key]
            if (cachedContent == null) {
                return LENGTH_UNSET
            } else {
                val contentLength = ContentMetadata.totalLengthOf(cachedContent.metadata())
                return if (contentLength <= 0) LENGTH_UNSET else contentLength
            }
        }
    }

    /**
     * Falls back to "unknown" both for an absent key and for content with no MIME type in its
     * metadata.
     */
    override fun getContentMimeType(key: String): String {
        initialize()
        lock.withLock {
            val cachedContent = contentIndex[key]
            if (cachedContent == null) {
                return "unknown"
            } else {
                val mimeType = ContentMetadata.mimeTypeOf(cachedContent.metadata())
                return mimeType?:"unknown"
            }
        }
    }

}

package com.norvitix.lib.cache.source

import com.norvitix.lib.cache.source.base.DataSpec

interface CacheKeyFactory {
    /**
     * Returns key for the cache.
     *
     * @param dataSpec A [DataSpec] to get the key for.
     * @return A string key.
     */
    fun getCacheKey(dataSpec: DataSpec): String

    fun buildKey(dataSpec: DataSpec): String = getCacheKey(dataSpec)

    companion object {
        @JvmStatic
        fun getDefaultKeyFactory(): CacheKeyFactory {
            return DEFAULT_KEY_FACTORY
        }

        fun defaultCodec(): CacheKeyFactory = getDefaultKeyFactory()

        private val DEFAULT_KEY_FACTORY: CacheKeyFactory = object : CacheKeyFactory {
            override fun getCacheKey(dataSpec: DataSpec): String {
                // An explicit key on the spec is used first; otherwise the uri is the key, so
                // different uris get separate entries.
                return dataSpec.key?: dataSpec.uri
            }
        }
    }
}

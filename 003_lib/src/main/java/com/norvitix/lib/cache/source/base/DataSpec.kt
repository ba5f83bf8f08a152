package com.norvitix.lib.cache.source.base

/**
 * This is a plain class, not a data class, so equality is by identity. Two specs with equal fields
 * are not equal.
 */
class DataSpec(
    /**
     * The URI being requested.
     */
    val uri: String,

    /**
     * The position offset of the URI.
     */
    val uriPositionOffset : Long,

    /**
     * The HTTP method.
     */
    val httpMethod: Int,

    /**
     * The HTTP request body.
     */
    val httpBody: ByteArray?,

    /**
     * The HTTP request headers.
     */
    val httpRequestHeaders: Map<String, String>,

    /**
     * The absolute position of the data in the full stream.
     */
    val position: Long,

    /**
     * The length of the data to be read, or -1 if the data extends to the end
     * of the stream.
     */
    val length: Long,

    /**
     * A key that uniquely identifies the original stream. Used for cache indexing. May be null if
     * the data spec is not intended to be used in conjunction with a cache.
     */
    val key: String?,

    /**
     * Request flags.
     */
    val flags: Int,

    val customData: Any?
) {

    /**
     * Returns whether [.flags] includes a flag of {@code flag}.
     */
    fun isFlagSet(flag: Int): Boolean {
        // Returns true only when every bit of flag is set, and flag 0 always matches. For example,
        // with flags 6, flag 2 gives true and flag 3 gives false, because 6 and 3 is 2.
        return (flags and flag) == flag
    }


    /**
     * Returns this instance if the length is unchanged, or else a copy with the given length.
     * The offset is not applied.
     */
    fun subrange(offset: Long, length: Long): DataSpec {
        // When the length changes, every other field, including position, is copied unchanged.
        return if (this.length == length) this else DataSpec(
            uri,
            uriPositionOffset,
            httpMethod,
            httpBody,
            httpRequestHeaders,
            position,
            length,
            key,
            flags,
            customData
        )
    }


    /**
     * httpBody and customData are left out of the text.
     */
    override fun toString(): String {
        return "DataSpec(uri='$uri', uriPositionOffset=$uriPositionOffset, httpMethod=$httpMethod, " +
                "httpRequestHeaders=$httpRequestHeaders, position=$position, length=$length, key=$key, " +
                "flags=$flags)"
    }

    /**
     * Returns a textual representation of the HTTP method.
     */
    val httpMethodString: String
        get() = when (httpMethod) {
            HTTP_METHOD_POST -> "POST"
            HTTP_METHOD_HEAD -> "HEAD"
            // Reading this property with any other method code throws IllegalStateException.
            HTTP_METHOD_GET -> "GET"
            else -> throw IllegalStateException()
        }

    fun buildUpon(): DataSpecBuilder {
        return DataSpecBuilder(this)
    }


    typealias Builder = DataSpecBuilder

    /**
     * The defaults are GET, position 0, length -1 (to end of stream), no key, no headers and flags
     * 0.
     */
    class DataSpecBuilder {
        private var uri: String? = null
        private var uriPositionOffset: Long = 0
        private var httpMethod: Int = HTTP_METHOD_GET
        private var httpBody: ByteArray? = null
        private var httpRequestHeaders: Map<String, String> = emptyMap()
        private var position: Long = 0
        private var length: Long = -1L
        private var key: String? = null
        private var flags: Int = 0
        private var customData: Any? = null

        constructor()

        /**
         * References are copied, so httpBody and the header map are shared with the given spec.
         */
        constructor(dataSpec: DataSpec) {
            this.uri = dataSpec.uri
            this.uriPositionOffset = dataSpec.uriPositionOffset
            this.httpMethod = dataSpec.httpMethod
            this.httpBody = dataSpec.httpBody
            this.httpRequestHeaders = dataSpec.httpRequestHeaders
            this.position = dataSpec.position
            this.length = dataSpec.length
            this.key = dataSpec.key
            this.flags = dataSpec.flags
            this.customData = dataSpec.customData
        }

        fun setUri(uri: String): DataSpecBuilder {
            this.uri = uri
            return this
        }

        fun setUriPositionOffset(uriPositionOffset: Long): DataSpecBuilder {
            this.uriPositionOffset = uriPositionOffset
            return this
        }

        fun setHttpRequestHeaders(httpRequestHeaders: Map<String, String>): DataSpecBuilder {
            this.httpRequestHeaders = httpRequestHeaders
            return this
        }

        fun setPosition(position: Long): DataSpecBuilder {
            this.position = position
            return this
        }

        fun setLength(length: Long): DataSpecBuilder {
            this.length = length
            return this
        }

        fun setKey(key: String?): DataSpecBuilder {
            this.key = key
            return this
        }

        fun setFlags(flags: Int): DataSpecBuilder {
            this.flags = flags
            return this
        }

        /**
         * uri is the only required field, and build throws without it.
         */
        fun build(): DataSpec {
            val uri = this.uri
                ?: throw IllegalStateException("The uri must be set.")
            return DataSpec(
                uri,
                uriPositionOffset,
                httpMethod,
                httpBody,
                httpRequestHeaders,
                position,
                length,
                key,
                flags,
                customData
            )
        }
    }


    companion object {
        const val HTTP_METHOD_GET = 1
        const val HTTP_METHOD_POST = 2
        const val HTTP_METHOD_HEAD = 3
    }
}

/*
 * Collects tag fields in insertion order and finds them by field id. The same field can be added
 * more than once, so get returns every match, or an empty list.
 */
package com.norvitix.lib.metadata.model

import java.nio.charset.Charset

class MetadataTag {

    var tagType: String = ""

    private val values = mutableListOf<TagField>()

    internal fun add(field: MetadataTagField, value: String, charset: Charset) {
        values.add(StringTagField(field, value, charset))
    }

    internal fun add(value: TagField) {
        values.add(value)
    }

    fun get(field: MetadataTagField): List<TagField> {
        return values.filter { it.fieldId == field }
    }

    /**
     * Exposes the backing list itself, typed read-only.
     */
    val all: List<TagField>
        get() = values

    override fun toString(): String {
        return "MrwTag(values=$values, tagType=$tagType)"
    }
}

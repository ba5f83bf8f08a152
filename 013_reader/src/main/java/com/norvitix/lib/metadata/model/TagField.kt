/*
 * The common type of tag fields, each of which is identified by a MetadataTagField.
 */
package com.norvitix.lib.metadata.model

interface TagField {
    val fieldId: MetadataTagField
}

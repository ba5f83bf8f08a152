/*
 * A tag field that carries a text value together with its charset.
 */
package com.norvitix.lib.metadata.model

import java.nio.charset.Charset

data class StringTagField(
    override val fieldId: MetadataTagField,
    val value: String,
    val charset: Charset,
) : TagField

/*
 * Open base that extends Mp4TagField and adds no fields or overrides.
 */
package com.norvitix.lib.metadata.reader.mp4.field

open class TagTextField : Mp4TagField() {
}

/*
 * Tag field that carries an already decoded text value, such as a genre.
 */
package com.norvitix.lib.metadata.reader.mp4.field

open class Mp4TagTextField(val text: String) : Mp4TagField() {

}

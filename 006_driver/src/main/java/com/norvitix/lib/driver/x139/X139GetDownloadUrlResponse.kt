/*
 * Models a reply decoded from an XML result element with a code, a description and a String child.
 */
package com.norvitix.lib.driver.x139

import kotlinx.serialization.Serializable
import nl.adaptivity.xmlutil.serialization.XmlElement
import nl.adaptivity.xmlutil.serialization.XmlSerialName

/**
 * A reply without a resultCode decodes as -1, and XmlElement(true) reads String as a child
 * element, not an attribute.
 */
@Serializable
@XmlSerialName("result", namespace = "", prefix = "")
data class X139GetDownloadUrlResponse(
    val resultCode: Int = -1,
    val desc: String? = null,
    @XmlSerialName("String", namespace = "", prefix = "")
    @XmlElement(true)
    val String: String? = null
)

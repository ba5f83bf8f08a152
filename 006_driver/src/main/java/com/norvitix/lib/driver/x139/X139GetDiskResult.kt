/*
 * Holds one decoded disk listing, read from XML with kotlinx.serialization and xmlutil.
 */
package com.norvitix.lib.driver.x139

import kotlinx.serialization.Serializable
import nl.adaptivity.xmlutil.serialization.XmlSerialName

/**
 * Each property defaults to null, so an element missing from the XML decodes as null.
 */
@Serializable
data class X139GetDiskResult(

    val parentCatalogID: String? = null,

    @XmlSerialName("catalogList", namespace = "", prefix = "")
    val catalogList: CatalogList? = null,

    @XmlSerialName("contentList", namespace = "", prefix = "")
    val contentList: ContentList? = null

)

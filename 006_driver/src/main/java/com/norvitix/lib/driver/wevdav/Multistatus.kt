/*
 * The PROPFIND reply (207 Multi-Status): one response per resource with the properties the
 * service reads. Every element is in the DAV: namespace, whatever prefix the server uses.
 */
package com.norvitix.lib.driver.wevdav

import kotlinx.serialization.Serializable
import nl.adaptivity.xmlutil.serialization.XmlElement
import nl.adaptivity.xmlutil.serialization.XmlSerialName

@Serializable
@XmlSerialName("multistatus", "DAV:", "D")
class Multistatus(
    val response: List<DavResponse>? = null
)

@Serializable
@XmlSerialName("response", "DAV:", "D")
class DavResponse(
    @XmlElement(true) @XmlSerialName("href", "DAV:", "D")
    val href: String,
    val propstat: List<DavPropstat> = emptyList()
)

@Serializable
@XmlSerialName("propstat", "DAV:", "D")
class DavPropstat(
    val prop: DavProp? = null
)

/**
 * creationdate and displayname may be missing; a collection has a collection element in
 * resourcetype.
 */
@Serializable
@XmlSerialName("prop", "DAV:", "D")
class DavProp(
    @XmlElement(true) @XmlSerialName("creationdate", "DAV:", "D")
    val creationdate: String? = null,
    @XmlElement(true) @XmlSerialName("getlastmodified", "DAV:", "D")
    val getlastmodified: String? = null,
    @XmlElement(true) @XmlSerialName("getcontentlength", "DAV:", "D")
    val getcontentlength: Long? = null,
    @XmlElement(true) @XmlSerialName("displayname", "DAV:", "D")
    val displayname: String? = null,
    val resourcetype: DavResourceType? = null
)

@Serializable
@XmlSerialName("resourcetype", "DAV:", "D")
class DavResourceType(
    val collection: DavCollection? = null
)

@Serializable
@XmlSerialName("collection", "DAV:", "D")
class DavCollection

/*
 * Decodes sample XML replies of the 139 cloud models with a decoder that skips unknown child
 * elements, and checks attributes, present and missing children, and the download-URL reply.
 */
package com.norvitix.lib.driver.x139

import nl.adaptivity.xmlutil.serialization.XML
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test

class X139ModelsTest {
    /**
     * CatalogList declares no fields, so without ignoreUnknownChildren the catalogInfo element
     * inside it would make decoding fail.
     */
    private val xml = XML { defaultPolicy { ignoreUnknownChildren() } }

    @Test
    fun repliesDecode() {
        val disk = xml.decodeFromString(X139GetDiskResult.serializer(),
            """<X139GetDiskResult parentCatalogID="00019700101"><catalogList><catalogInfo><catalogID>1</catalogID></catalogInfo></catalogList><contentList/></X139GetDiskResult>""")
        assertEquals("00019700101", disk.parentCatalogID)
        // The empty contentList element still yields an object, not null.
        assertNotNull(disk.catalogList)
        assertNotNull(disk.contentList)
        val url = xml.decodeFromString(X139GetDownloadUrlResponse.serializer(),
            """<result resultCode="0" desc="ok"><String>https://dl.example/a.flac</String></result>""")
        assertEquals(X139GetDownloadUrlResponse(0, "ok", "https://dl.example/a.flac"), url)
        // An element with no children yields a null catalogList, not an empty one.
        assertNull(xml.decodeFromString(X139GetDiskResult.serializer(), "<X139GetDiskResult/>").catalogList)
    }
}

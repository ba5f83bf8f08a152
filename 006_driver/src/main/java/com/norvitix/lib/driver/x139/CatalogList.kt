/*
 * The <catalogList> element of a 139 cloud listing (its folders); nothing reads inside it.
 */
package com.norvitix.lib.driver.x139

import kotlinx.serialization.Serializable

@Serializable
class CatalogList

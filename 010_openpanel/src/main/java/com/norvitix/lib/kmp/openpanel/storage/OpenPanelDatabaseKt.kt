/*
 * Defines a file-private constant, 500, named as the delete chunk size.
 */
package com.norvitix.lib.kmp.openpanel.storage

private const val DELETE_CHUNK_SIZE = 500

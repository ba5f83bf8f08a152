/*
 * A marker interface with no members, so implementations need provide nothing.
 */
package com.norvitix.lib.cache.util

interface CancelToken {

}

/*
 * Joins a parent path and a child name with exactly one '/'.
 */
package com.norvitix.lib.driver.util

object PathUtil {
    /**
     * ("/", "a") gives "/a", ("/d", "a") gives "/d/a" and ("", "a") gives "/a".
     */
    fun path(parent: String, name: String): String {
        return parent.trimEnd('/') + "/" + name
    }
}

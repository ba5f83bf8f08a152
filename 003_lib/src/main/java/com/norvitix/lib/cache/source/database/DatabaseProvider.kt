/*
 * Lets code use DatabaseProvider wherever the sqlite package's ConnectionProvider is expected.
 */
package com.norvitix.lib.cache.source.database

typealias DatabaseProvider = com.norvitix.lib.cache.source.sqlite.ConnectionProvider

/*
 * Abstracts where SQLite connections come from; the empty companion object can host extension
 * functions.
 */
package com.norvitix.lib.cache.source.sqlite

import androidx.sqlite.SQLiteConnection

/**
 * 抽象的连接获取接口
 */
interface ConnectionProvider {
    /**
     * 获取一个连接
     */
    fun getConnection(): SQLiteConnection

    companion object
}

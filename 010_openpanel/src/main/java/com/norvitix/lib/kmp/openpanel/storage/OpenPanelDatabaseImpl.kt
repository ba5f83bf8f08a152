/*
 * The database and DAO that Room's annotation processor would generate, written by hand since no
 * processor runs in this build. The open delegate creates the event table and Room's master table
 * with the identity hash; the DAO runs each query on a connection that Room hands out.
 */
package com.norvitix.lib.kmp.openpanel.storage

import androidx.room3.EntityInsertAdapter
import androidx.room3.InvalidationTracker
import androidx.room3.RoomDatabase
import androidx.room3.RoomMasterTable
import androidx.room3.RoomOpenDelegate
import androidx.room3.RoomOpenDelegateMarker
import androidx.room3.util.performClear
import androidx.room3.util.performSuspending
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement
import androidx.sqlite.execSQL

private const val EVENTS_TABLE = "openpanel_events"
/**
 * Passed as both hashes of the open delegate and written into Room's master table when tables are
 * created, so a file created here carries the value this delegate expects when reopened.
 */
private const val IDENTITY_HASH = "openpanel_events-v1"

internal class OpenPanelDatabaseImpl : OpenPanelDatabase() {
    /**
     * One DAO per database instance, built on the first eventDao call.
     */
    private val dao by lazy { OpenPanelEventDaoImpl(this) }

    override fun eventDao(): OpenPanelEventDao = dao

    override fun createOpenDelegate(): RoomOpenDelegateMarker =
        object : RoomOpenDelegate(1, IDENTITY_HASH, IDENTITY_HASH) {
            override suspend fun createAllTables(connection: SQLiteConnection) {
                // The columns mirror OpenPanelEventEntity. AUTOINCREMENT keeps SQLite from reusing
                // ids, so ids only grow, and the ORDER BY id in getOldest and trimToLimit depends
                // on that.
                connection.execSQL(
                    "CREATE TABLE IF NOT EXISTS `$EVENTS_TABLE` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, " +
                        "`requestJson` TEXT NOT NULL, `createdAt` INTEGER NOT NULL)"
                )
                connection.execSQL(RoomMasterTable.CREATE_QUERY)
                // Records the identity hash in the master table right after creating it, in the
                // same create step.
                connection.execSQL(RoomMasterTable.createInsertQuery(IDENTITY_HASH))
            }

            override suspend fun dropAllTables(connection: SQLiteConnection) {
                connection.execSQL("DROP TABLE IF EXISTS `$EVENTS_TABLE`")
            }

            override suspend fun onOpen(connection: SQLiteConnection) {
                // Room needs this call on open to start tracking table changes on the connection.
                internalInitInvalidationTracker(connection)
            }

            // Reports the stored schema as valid without inspecting its columns.
            override suspend fun onValidateSchema(connection: SQLiteConnection) = ValidationResult(true, null)

            override suspend fun onCreate(connection: SQLiteConnection) {}

            override suspend fun onPreMigrate(connection: SQLiteConnection) {}

            override suspend fun onPostMigrate(connection: SQLiteConnection) {}
        }

    /**
     * Tracks only the events table, with no views or shadow tables.
     */
    override fun createInvalidationTracker(): InvalidationTracker =
        InvalidationTracker(this, emptyMap(), emptyMap(), EVENTS_TABLE)

    override suspend fun clearAllTables() {
        performClear(this, true, EVENTS_TABLE)
    }
}

private class OpenPanelEventDaoImpl(private val db: RoomDatabase) : OpenPanelEventDao {
    private val insertAdapter = object : EntityInsertAdapter<OpenPanelEventEntity>() {
        // nullif(?, 0) lets SQLite assign the id of an entity left at id 0.
        override fun createQuery() =
            "INSERT OR ABORT INTO `$EVENTS_TABLE` (`id`,`requestJson`,`createdAt`) VALUES (nullif(?, 0),?,?)"

        // Binding positions 1 to 3 follow the column order in createQuery, and an id of 0 is
        // turned into NULL there.
        override fun bind(statement: SQLiteStatement, entity: OpenPanelEventEntity) {
            statement.bindLong(1, entity.id)
            statement.bindText(2, entity.requestJson)
            statement.bindLong(3, entity.createdAt)
        }
    }

    /**
     * Writes run read-write inside a transaction, while count and getOldest run read-only outside
     * one; insertAndReturnId gives back the rowid SQLite assigned.
     */
    override suspend fun insert(entity: OpenPanelEventEntity): Long =
        performSuspending(db, false, true) { insertAdapter.insertAndReturnId(it, entity) }

    override suspend fun count(): Int = performSuspending(db, true, false) { connection ->
        connection.prepare("SELECT COUNT(*) FROM `$EVENTS_TABLE`").use { if (it.step()) it.getInt(0) else 0 }
    }

    /**
     * Ascending ids are insertion order, so the first rows are the oldest. For example, with rows
     * 4, 7 and 9 and a limit of 2, the result is 4 and then 7.
     */
    override suspend fun getOldest(limit: Int): List<OpenPanelEventEntity> =
        performSuspending(db, true, false) { connection ->
            connection.prepare("SELECT id, requestJson, createdAt FROM `$EVENTS_TABLE` ORDER BY id ASC LIMIT ?").use {
                it.bindLong(1, limit.toLong())
                buildList {
                    while (it.step()) add(OpenPanelEventEntity(it.getLong(0), it.getText(1), it.getLong(2)))
                }
            }
        }

    /**
     * One placeholder per id, bound from index 1. For example, ids [4, 9] give "id IN (?,?)" with
     * 4 bound at index 1 and 9 at index 2, so the SQL grows with the list length.
     */
    override suspend fun deleteByIds(ids: List<Long>) = performSuspending(db, false, true) { connection ->
        val marks = ids.joinToString(",") { "?" }
        connection.prepare("DELETE FROM `$EVENTS_TABLE` WHERE id IN ($marks)").use {
            ids.forEachIndexed { index, id -> it.bindLong(index + 1, id) }
            it.step()
        }
        // Ends the block with Unit so the function returns Unit, as the interface declares.
        Unit
    }

    /**
     * The subquery picks the maxRows highest ids and everything else is deleted. For example, ids
     * 1, 2 and 3 with maxRows 2 keep 3 and 2 and drop 1; with maxRows 0 the subquery is empty and
     * every row goes.
     */
    override suspend fun trimToLimit(maxRows: Int) = performSuspending(db, false, true) { connection ->
        connection.prepare(
            "DELETE FROM `$EVENTS_TABLE` WHERE id NOT IN " +
                "(SELECT id FROM `$EVENTS_TABLE` ORDER BY id DESC LIMIT ?)"
        ).use {
            it.bindLong(1, maxRows.toLong())
            it.step()
        }
        Unit
    }
}

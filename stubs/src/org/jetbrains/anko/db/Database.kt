// Stand-in for the Anko library (anko-sqlite, not served): only the members this app calls.
// Values given to whereArgs are bound as statement parameters, never pasted into the SQL text.
package org.jetbrains.anko.db

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteException
import android.database.sqlite.SQLiteOpenHelper

/**
 * An open helper whose database stays open while any use { } block runs and is closed when the
 * last one ends.
 */
abstract class ManagedSQLiteOpenHelper(
        ctx: Context,
        name: String?,
        factory: SQLiteDatabase.CursorFactory? = null,
        version: Int = 1
) : SQLiteOpenHelper(ctx, name, factory, version) {

    private var openCount = 0
    private var db: SQLiteDatabase? = null

    fun <T> use(f: SQLiteDatabase.() -> T): T {
        try {
            return openDatabase().f()
        } finally {
            closeDatabase()
        }
    }

    @Synchronized
    private fun openDatabase(): SQLiteDatabase {
        if (openCount++ == 0) {
            db = writableDatabase
        }
        return db!!
    }

    @Synchronized
    private fun closeDatabase() {
        if (--openCount == 0) {
            db?.close()
            db = null
        }
    }
}

/** Reads one value from a cursor row. */
interface RowParser<out T> {
    /**
     * Anko's RowParser.parseRow takes the row as an array of column values; here the parser gets
     * the cursor itself, already moved to the row.
     */
    fun parseRow(cursor: Cursor): T
}

object IntParser : RowParser<Int> {
    override fun parseRow(cursor: Cursor): Int {
        checkSingleColumn(cursor)
        return cursor.getInt(0)
    }
}

object BlobParser : RowParser<ByteArray> {
    override fun parseRow(cursor: Cursor): ByteArray {
        checkSingleColumn(cursor)
        return cursor.getBlob(0)
    }
}

private fun checkSingleColumn(cursor: Cursor) {
    if (cursor.columnCount != 1) {
        throw SQLiteException("Invalid row: a single column was expected, got ${cursor.columnCount}")
    }
}

/** A where clause whose {name} placeholders were turned into ? with their values in order. */
internal class BoundWhere(val sql: String, val args: Array<String>)

private val PLACEHOLDER = Regex("\\{([^{}]+)\\}")

internal fun bindPlaceholders(where: String, values: Array<out Pair<String, Any>>): BoundWhere {
    val byName = values.toMap()
    val args = ArrayList<String>()
    val sql = PLACEHOLDER.replace(where) { match ->
        val name = match.groupValues[1]
        if (!byName.containsKey(name)) {
            throw IllegalStateException("No value given for the placeholder {$name}")
        }
        args.add(argumentString(byName.getValue(name)))
        "?"
    }
    return BoundWhere(sql, args.toTypedArray())
}

private fun argumentString(value: Any): String = when (value) {
    is Boolean -> if (value) "1" else "0"
    else -> value.toString()
}

internal fun contentValuesOf(values: Array<out Pair<String, Any?>>): ContentValues {
    val content = ContentValues()
    for ((column, value) in values) {
        when (value) {
            null -> content.putNull(column)
            is Boolean -> content.put(column, value)
            is Byte -> content.put(column, value)
            is ByteArray -> content.put(column, value)
            is Double -> content.put(column, value)
            is Float -> content.put(column, value)
            is Int -> content.put(column, value)
            is Long -> content.put(column, value)
            is Short -> content.put(column, value)
            is String -> content.put(column, value)
            else -> throw IllegalArgumentException("Column $column: unsupported value type ${value.javaClass.name}")
        }
    }
    return content
}

class SelectQueryBuilder(private val db: SQLiteDatabase, private val tableName: String) {
    private val columns = ArrayList<String>()
    private var where: BoundWhere? = null
    private var limit: String? = null

    fun column(name: String): SelectQueryBuilder {
        columns.add(name)
        return this
    }

    fun whereArgs(select: String, vararg args: Pair<String, Any>): SelectQueryBuilder {
        where = bindPlaceholders(select, args)
        return this
    }

    fun limit(count: Int): SelectQueryBuilder {
        limit = count.toString()
        return this
    }

    private fun query(): Cursor = db.query(tableName, if (columns.isEmpty()) null else columns.toTypedArray(),
            where?.sql, where?.args, null, null, null, limit)

    /** At most one row may match; when none does the result is null. */
    fun <T : Any> parseOpt(parser: RowParser<T>): T? {
        query().use {
            if (it.count > 1) {
                throw SQLiteException("parseOpt needs at most one row, the query returned ${it.count}")
            }
            return if (it.moveToFirst()) parser.parseRow(it) else null
        }
    }

    /** Exactly one row must match; anything else is an error. */
    fun <T : Any> parseSingle(parser: RowParser<T>): T {
        query().use {
            if (it.count != 1) {
                throw SQLiteException("parseSingle needs exactly one row, the query returned ${it.count}")
            }
            it.moveToFirst()
            return parser.parseRow(it)
        }
    }
}

class UpdateQueryBuilder(private val db: SQLiteDatabase, private val tableName: String, private val values: Array<out Pair<String, Any?>>) {
    private var where: BoundWhere? = null

    fun whereArgs(select: String, vararg args: Pair<String, Any>): UpdateQueryBuilder {
        where = bindPlaceholders(select, args)
        return this
    }

    fun exec(): Int = db.update(tableName, contentValuesOf(values), where?.sql, where?.args)
}

fun SQLiteDatabase.select(tableName: String): SelectQueryBuilder = SelectQueryBuilder(this, tableName)

fun SQLiteDatabase.insert(tableName: String, vararg values: Pair<String, Any?>): Long =
        insert(tableName, null, contentValuesOf(values))

fun SQLiteDatabase.update(tableName: String, vararg values: Pair<String, Any?>): UpdateQueryBuilder =
        UpdateQueryBuilder(this, tableName, values)

fun SQLiteDatabase.delete(tableName: String, whereClause: String = "", vararg args: Pair<String, Any>): Int {
    if (whereClause.isEmpty()) {
        return delete(tableName, null, null)
    }
    val where = bindPlaceholders(whereClause, args)
    return delete(tableName, where.sql, where.args)
}

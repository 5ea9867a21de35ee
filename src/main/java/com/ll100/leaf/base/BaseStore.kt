/*
 * Holds named values for one bucket and an optional layer. put keeps them in an in-memory map, and
 * load falls back to the Database for names that are not in memory. flush writes each in-memory
 * entry to the database, and clear empties both the map and the stored rows.
 */
package com.ll100.leaf.base

import com.ll100.leaf.model.BaseModel
import org.jetbrains.anko.AnkoLogger
import java.io.Serializable

open class BaseStore(val database: Database, val bucketId: String, val layerId: String?) : AnkoLogger {

    private val data = HashMap<String, Serializable>()

    fun put(name: String, entity: BaseModel) {
        return put(name, entity as Any)
    }

    fun put(name: String, obj: Any) {
        // The cast throws ClassCastException here, at put time, for a value that is not
        // Serializable.
        data[name] = obj as Serializable
    }

    operator fun <T : Any> get(name: String): T? {
        return load(name)
    }

    fun <T : Any> load(name: String): T? {
        return data[name] as T? ?: database.load(bucketId, layerId, name)
    }

    fun flush() {
        for ((name, obj) in data) {
            database.save(bucketId, layerId, name, obj)
        }
    }

    open fun clear() {
        data.clear()
        database.delete(bucketId, layerId)
    }
}

/*
 * Stores Java-serialized objects as blobs in the bus_objects table, keyed by bucket, layer and
 * name. save counts the matching rows and then inserts or updates. load returns the matching blob
 * deserialized, or null if there is none. delete removes the rows of one bucket layer, and clear
 * removes all rows. Each operation runs inside connection.use, which supplies the database for
 * that block.
 */
package com.ll100.leaf.base

import org.jetbrains.anko.AnkoLogger
import org.jetbrains.anko.db.BlobParser
import org.jetbrains.anko.db.IntParser
import org.jetbrains.anko.db.ManagedSQLiteOpenHelper
import org.jetbrains.anko.db.delete
import org.jetbrains.anko.db.insert
import org.jetbrains.anko.db.select
import org.jetbrains.anko.db.update
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.ObjectInputStream
import java.io.ObjectOutputStream

class Database(private val connection: ManagedSQLiteOpenHelper) : AnkoLogger {

    /**
     * Throws NotSerializableException if obj, or anything it references, is not Serializable.
     */
    fun <T> serialize(obj:T): ByteArray {
        val bos = ByteArrayOutputStream()
        val oos = ObjectOutputStream(bos)
        oos.writeObject(obj)
        oos.close()
        val bytes = bos.toByteArray()

        return bytes
    }

    fun clear() {
        connection.use {
            delete("bus_objects")
        }
    }

    fun <T : Any> deserialize(bytes: ByteArray): T? {
        val ois = ObjectInputStream(ByteArrayInputStream(bytes))
        // The cast is unchecked, so a wrong T shows up as a ClassCastException only where the
        // caller uses the value.
        val value = ois.readObject() as T
        ois.close()

        return value
    }

    fun save(bucketId: String, layerId: String?, name: String, entity: Any) {
        val value = serialize(entity)

        // A missing layer is stored under the "NONE" marker
        connection.use {
            val count = select("bus_objects").apply {
                column("COUNT(1)")
                whereArgs("bucket = {bucket} AND name = {name} AND layer = {layer}", "bucket" to bucketId, "name" to name, "layer" to (layerId ?: "NONE"))
            }.parseSingle(IntParser)
            // Example: the first save of name "user" in bucket "b" finds count 0 and inserts a
            // row, and a second save finds 1 and overwrites the blob.
            if (count == 0) {
                insert("bus_objects", "bucket" to bucketId, "layer" to (layerId ?: "NONE"), "name" to name, "blob" to value)
            } else {
                update("bus_objects", "blob" to value).apply {
                    whereArgs("bucket = {bucket} AND name = {name} AND layer = {layer}", "bucket" to bucketId, "name" to name, "layer" to (layerId ?: "NONE"))
                }.exec()
            }
        }
    }

    fun <T : Any> load(bucketId: String, layerId: String?, name: String): T? {
        return connection.use {
            val bytes = select("bus_objects").apply {
                whereArgs("bucket = {bucket} AND name = {name} AND layer = {layer}", "bucket" to bucketId, "name" to name, "layer" to (layerId ?: "NONE"))
                column("blob")
                // Keeps the result to at most one row, so parseOpt does not fail if duplicate rows
                // exist.
                limit(1)
            }.parseOpt(BlobParser)

            bytes?.let { deserialize<T>(it) }
        }
    }

    fun delete(bucketId: String, layerId: String?) {
        connection.use {
            // A null layer maps to the NONE marker, so deleting a bucket's own data leaves its
            // layers' rows in place.
            if (layerId != null) {
                delete("bus_objects", "bucket = {bucket} AND layer = {layer}", "bucket" to bucketId, "layer" to layerId)
            }
            else {
                delete("bus_objects", "bucket = {bucket} AND layer = {layer}", "bucket" to bucketId, "layer" to "NONE")
            }
        }
    }
}

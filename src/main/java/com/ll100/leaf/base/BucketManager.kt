/*
 * Holds an in-memory map of Bucket objects keyed by id, all built over one shared Database, and
 * resolves bucket and layer ids carried in Intent extras or argument Bundles. When an id is
 * missing, a random UUID is generated and written back into the intent or bundle, so later lookups
 * with the same object reach the same bucket or layer. release clears the whole database, while
 * removeBucket drops one bucket from the map and clears it.
 */
package com.ll100.leaf.base

import android.content.Intent
import android.os.Bundle

import java.util.HashMap
import java.util.UUID

class BucketManager(private val database: Database) {
    private val buckets = HashMap<String, Bucket>()

    /**
     * Extra and argument keys under which bucket and layer ids are stored.
     */
    companion object Keys {
        var bucketKeyName = "bucketKey"
            private set
        var layerKeyName = "layerKey"
            private set
    }

    /**
     * The new bucket is registered immediately, so getBucket with its id returns the same
     * instance.
     */
    fun createBucket(): Bucket {
        return UUID.randomUUID().toString().let { bucketId ->
            Bucket(database, bucketId = bucketId).also {
                buckets[bucketId] = it
            }
        }
    }

    fun release() {
        database.clear()
    }

    fun createLayer(bucketId: String): Layer {
        val bucket = getBucket(bucketId)
        return bucket.newLayer()
    }

    fun getBucket(intent: Intent): Bucket {
        var bucketId = intent.getStringExtra(Keys.bucketKeyName)
        if (bucketId == null) {
            bucketId = UUID.randomUUID().toString()
            intent.putExtra(Keys.bucketKeyName, bucketId)
        }
        return getBucket(bucketId)
    }

    /**
     * Creates and registers a bucket on first request for an unknown id.
     */
    fun getBucket(bucketId: String): Bucket {
        return buckets.getOrPut(bucketId) {
            Bucket(database, bucketId)
        }.also {
            buckets[bucketId] = it
        }
    }

    /**
     * Both ids are written into the arguments when absent, so the bundle identifies the same layer
     * afterwards.
     */
    fun getLayer(arguments: Bundle): Layer {
        var bucketId = arguments.getString(Keys.bucketKeyName)
        if (bucketId == null) {
            bucketId = UUID.randomUUID().toString()
            arguments.putString(Keys.bucketKeyName, bucketId)
        }
        val bucket = getBucket(bucketId)
        var layerId = arguments.getString(Keys.layerKeyName)
        if (layerId == null) {
            layerId = UUID.randomUUID().toString()
            arguments.putString(Keys.layerKeyName, layerId)
        }
        return bucket.getLayer(layerId)
    }

    fun putLayer(layer: Layer) {
        val bucket = getBucket(layer.bucketId)
        bucket.removeLayer(layer)
    }

    /**
     * Removing from the map first means a later getBucket with this id builds a fresh Bucket.
     */
    fun removeBucket(bucket: Bucket) {
        buckets.remove(bucket.bucketId)
        bucket.clear()
    }
}

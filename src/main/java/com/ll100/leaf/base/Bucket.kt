/*
 * A store with a null layer that also owns child Layer stores sharing its database and bucket id.
 * clear clears each layer before its own rows.
 */
package com.ll100.leaf.base

import java.util.UUID

class Bucket(database: Database, bucketId: String) : BaseStore(database, bucketId, null) {

    private val layers = HashMap<String, Layer>()

    fun removeLayer(layer: Layer) {
        layers.remove(layer.layerId)
        layer.clear()
    }

    fun getLayer(layerId: String): Layer {
        // Registers a layer whether it is cached or new, so that clear always reaches it.
        return (layers[layerId] ?: Layer(database, bucketId, layerId)).apply {
            layers[layerId] = this
        }
    }

    fun newLayer(): Layer {
        // A random id keeps the new layer's rows apart from those of existing layers in the
        // bucket.
        val layerId = UUID.randomUUID().toString()
        val layer = Layer(database, bucketId, layerId)
        layers[layerId] = layer

        return layer
    }

    val bucketPairs : Array<Pair<String, String>>
        get() {
            return arrayOf(
                    BucketManager.bucketKeyName to bucketId
            )
        }

    override fun clear() {
        layers.values.forEach { it.clear() }
        layers.clear()

        super.clear()
    }
}

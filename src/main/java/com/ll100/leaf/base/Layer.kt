/*
 * Store for one layer inside a bucket. layerPairs pairs the bucket and layer ids with the key
 * names from BucketManager.
 */
package com.ll100.leaf.base

class Layer(database: Database, bucketId: String, layerId: String) : BaseStore(database, bucketId, layerId) {

    val layerPairs : Array<Pair<String, String>>
        get() {
            return arrayOf(
                    BucketManager.bucketKeyName to bucketId,
                    BucketManager.layerKeyName to layerId!!
            )
        }

}

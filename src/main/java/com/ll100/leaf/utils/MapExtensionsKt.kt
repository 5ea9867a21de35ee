/*
 * Chainable HashMap updates mutate and return the receiver; mapMerge folds a list of maps into a
 * new one, with later keys winning and an empty list giving an empty map.
 */
package com.ll100.leaf.utils

fun <K: Any?, V: Any?>HashMap<K, V>.update(map: Map<K, V>): HashMap<K, V> {
  this.putAll(map)
  return this
}

fun <K: Any?, V: Any?>HashMap<K, V>.update(k: K, v: V): HashMap<K, V> {
  this.put(k, v)
  return this
}


fun <K : Any, V : Any> List<Map<K, V>>.mapMerge(): Map<K, V> {
  return this.fold(hashMapOf<K, V>(), { acc, item ->
    acc.update(item)
  })
}

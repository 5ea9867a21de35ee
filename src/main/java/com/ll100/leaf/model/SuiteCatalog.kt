/*
 * A catalog of suites indexed by id, with that index exposed as id, and also indexed by media
 * type.
 */
package com.ll100.leaf.model

class SuiteCatalog : Catalog<Suite>() {
  override fun initialize() {
    id = lookup.indexBy { it.id }
    lookup.indexBy { it.mediaType }
  }
}

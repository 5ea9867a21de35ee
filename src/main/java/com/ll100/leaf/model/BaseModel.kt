/*
 * Every field a subclass adds must itself be Serializable for the model to serialise.
 */
package com.ll100.leaf.model

import java.io.Serializable

/**
 * Root of the server models: every model carries the record id and is Serializable so it can
 * travel in intents and bundles.
 */
open class BaseModel : Serializable {
    var id: Long = 0
}

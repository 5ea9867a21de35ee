/*
 * Only the optional reason is added to the inherited id.
 */
package com.ll100.leaf.model

/**
 * Error body of a 503 response; reason may be absent.
 */
class ErrorMessage : BaseModel() {
    var reason: String? = null
}

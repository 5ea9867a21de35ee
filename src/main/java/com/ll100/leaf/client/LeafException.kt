package com.ll100.leaf.client

/**
 * An error whose message is shown to the user as it is.
 */
class LeafException(message: String) : Exception(message)

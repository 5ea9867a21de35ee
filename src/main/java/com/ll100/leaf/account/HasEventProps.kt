/*
 * Requires a readable map of event properties and makes implementers Serializable.
 */
package com.ll100.leaf.account

import java.io.Serializable

interface HasEventProps : Serializable {
    val eventProps: Map<String, Any>
}

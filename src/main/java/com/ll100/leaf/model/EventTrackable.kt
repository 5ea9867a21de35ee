/*
 * Serializable contract for objects that can supply a nullable map of event properties.
 */
package com.ll100.leaf.model

import java.io.Serializable

interface EventTrackable : Serializable {
  fun eventProps(): Map<String, Any?>?
}

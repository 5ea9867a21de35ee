/*
 * Defines the states pending and revised. deserialize accepts exactly these names and returns
 * null, rather than throwing, for any other string.
 */
package com.ll100.leaf.model

import com.ll100.leaf.utils.EnumDeserializer

enum class RevisionState: EnumDeserializer<RevisionState> {
    pending, revised;

    override fun deserialize(jsonEnum: String): RevisionState? {
      return when (jsonEnum) {
        "pending" -> valueOf(jsonEnum)
        "revised" -> valueOf(jsonEnum)
        else -> null
      }
    }
}

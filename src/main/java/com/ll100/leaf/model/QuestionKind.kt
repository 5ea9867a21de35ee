/*
 * Defines the question kinds normal and cloze. deserialize accepts exactly these names and returns
 * null for any other string.
 */
package com.ll100.leaf.model

import com.ll100.leaf.utils.EnumDeserializer

enum class QuestionKind: EnumDeserializer<QuestionKind> {
    normal, cloze;

    override fun deserialize(jsonEnum: String): QuestionKind? {
      return when (jsonEnum) {
        "normal" -> valueOf(jsonEnum)
        "cloze" -> valueOf(jsonEnum)
        else -> null
      }
    }
}

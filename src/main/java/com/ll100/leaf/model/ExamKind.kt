/*
 * Lists four exam kinds and maps their exact JSON names to the matching constants.
 */
package com.ll100.leaf.model

import com.ll100.leaf.utils.EnumDeserializer

enum class ExamKind: EnumDeserializer<ExamKind> {

    ErrorbagRedoExam,

    ErrorbagStrengthenExam,

    RedoExam,

    StrengthenExam;

    /**
     * Matching is case-sensitive, and any other string returns null instead of the exception
     * valueOf would throw.
     */
    override fun deserialize(jsonEnum: String): ExamKind? {
      return when (jsonEnum) {
        "ErrorbagStrengthenExam" -> valueOf(jsonEnum)
        "RedoExam" -> valueOf(jsonEnum)
        "ErrorbagRedoExam" -> valueOf(jsonEnum)
        "StrengthenExam" -> valueOf(jsonEnum)
        else -> null
      }
    }
}

/*
 * The enum constants use the lowercase names from the JSON, so valueOf on any listed string always
 * succeeds.
 */
package com.ll100.leaf.model

import com.ll100.leaf.utils.EnumDeserializer

enum class QuestionType : EnumDeserializer<QuestionType> {
    input,
    select,
    boolean,
    char,
    textarea,
    dialog,
    speech,
    repeat;

    /**
     * Only the exact type names map to a value; any other string gives null.
     */
    override fun deserialize(jsonEnum: String): QuestionType? {
        // Listing the names first keeps valueOf from throwing on an unknown string.
        return when (jsonEnum) {
            "input", "select", "boolean", "char", "textarea", "dialog", "speech", "repeat" -> valueOf(jsonEnum)
            else -> null
        }
    }
}

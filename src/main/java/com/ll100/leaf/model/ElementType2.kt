/*
 * Lists the kinds of paper element and maps a JSON string to one of them.
 */
package com.ll100.leaf.model

import com.ll100.leaf.utils.EnumDeserializer

enum class ElementType2 : EnumDeserializer<ElementType2> {
    heading,
    question,
    suite,
    text;

    /**
     * Only the four exact constant names reach valueOf, so any other string yields null instead of
     * an IllegalArgumentException.
     */
    override fun deserialize(jsonEnum: String): ElementType2? {
        return when (jsonEnum) {
            "question", "text", "suite", "heading" -> ElementType2.valueOf(jsonEnum)
            else -> {
                return null
            }
        }
    }
}

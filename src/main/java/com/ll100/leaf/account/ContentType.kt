/*
 * Enum of content kinds read from JSON strings.
 */
package com.ll100.leaf.account

import com.ll100.leaf.utils.EnumDeserializer

enum class ContentType : EnumDeserializer<ContentType> {
    heading,
    question,
    suite,
    text;

    /**
     * Any unlisted string yields null instead of the exception valueOf throws.
     */
    override fun deserialize(jsonEnum: String): ContentType? {
        return when (jsonEnum) {
            "question", "text", "suite", "heading" -> valueOf(jsonEnum)
            else -> null
        }
    }
}

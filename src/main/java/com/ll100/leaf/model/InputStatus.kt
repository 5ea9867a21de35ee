/*
 * Lists the states an answer input can be in, and maps a JSON string to one of them.
 */
package com.ll100.leaf.model

import com.ll100.leaf.utils.EnumDeserializer

enum class InputStatus : EnumDeserializer<InputStatus> {
    pending,
    wrong,
    correct,
    processed;

    /**
     * Only the four exact lowercase names map to a value, and any other string, including other
     * casing, yields null instead of the exception that valueOf would throw.
     */
    override fun deserialize(jsonEnum: String): InputStatus? {
        return when (jsonEnum) {
            "pending" -> InputStatus.valueOf(jsonEnum)
            "wrong" -> InputStatus.valueOf(jsonEnum)
            "correct" -> InputStatus.valueOf(jsonEnum)
            "processed" -> InputStatus.valueOf(jsonEnum)
            else -> null
        }
    }
}

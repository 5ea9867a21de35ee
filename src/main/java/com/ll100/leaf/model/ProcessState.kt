/*
 * Names four processing stages and maps their JSON strings back to constants.
 */
package com.ll100.leaf.model

import com.ll100.leaf.utils.EnumDeserializer

enum class ProcessState: EnumDeserializer<ProcessState> {
    creating, created, processing, processed;

    /**
     * Matches the exact lowercase names only, and any other string yields null.
     */
    override fun deserialize(jsonEnum: String): ProcessState? {
        return when(jsonEnum) {
            "creating" -> creating
            "created" -> created
            "processing" -> processing
            "processed" -> processed
            else -> null
        }
    }
}

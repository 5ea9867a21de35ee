/*
 * Names two score modes and turns their JSON strings back into constants.
 */
package com.ll100.leaf.model

import com.ll100.leaf.utils.EnumDeserializer

enum class ScoreMode : EnumDeserializer<ScoreMode> {
    state,
    score;

    override fun deserialize(jsonEnum: String): ScoreMode? {
        // An unknown string gives null rather than letting valueOf throw.
        if (jsonEnum == "score" || jsonEnum == "state") {
            return valueOf(jsonEnum)
        } else {
            return null
        }
    }
}

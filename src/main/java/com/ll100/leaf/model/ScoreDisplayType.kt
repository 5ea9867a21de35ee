/*
 * Enum of score display standards, each converting through toV3 to the CoursewareStandard of the
 * same name.
 */
package com.ll100.leaf.model

import com.ll100.leaf.account.CoursewareStandard
import com.ll100.leaf.utils.EnumDeserializer

enum class ScoreDisplayType : EnumDeserializer<ScoreDisplayType> {
    percent {
        override fun toV3(): CoursewareStandard {
            return CoursewareStandard.percent
        }
    },
    rank {
        override fun toV3(): CoursewareStandard {
            return CoursewareStandard.rank
        }
    },
    shanghai_rank {
        override fun toV3(): CoursewareStandard {
            return CoursewareStandard.shanghai_rank
        }
    };

    /**
     * Maps the exact lowercase names to constants and returns null for any other string. Because
     * it is an instance method, it must be called on some existing constant.
     */
    override fun deserialize(jsonEnum: String): ScoreDisplayType? {
        return when (jsonEnum) {
            "percent" -> ScoreDisplayType.percent
            "rank" -> ScoreDisplayType.rank
            "shanghai_rank" -> ScoreDisplayType.shanghai_rank
            else -> null
        }
    }

    abstract fun toV3(): CoursewareStandard
}

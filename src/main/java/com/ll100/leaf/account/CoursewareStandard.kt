/*
 * Scoring standards, each giving a display label; rank and shanghai_rank share the same label.
 */
package com.ll100.leaf.account

import com.ll100.leaf.utils.EnumDeserializer

enum class CoursewareStandard: EnumDeserializer<CoursewareStandard>{
    percent {
        override fun label(): String {
            return "正确率"
        }
    },
    rank {
        override fun label(): String {
            return "等级"
        }
    },
    shanghai_rank {
        override fun label(): String {
            return "等级"
        }
    };

    abstract fun label(): String
    /**
     * Accepts only the three constant names; any other string returns null rather than letting
     * valueOf throw.
     */
    override fun deserialize(jsonEnum: String): CoursewareStandard? {
        if (jsonEnum == "percent" || jsonEnum == "rank" || jsonEnum == "shanghai_rank") {
            return valueOf(jsonEnum)
        }
        return null
    }
}

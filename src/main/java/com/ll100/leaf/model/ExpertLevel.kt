/*
 * A difficulty level whose initializer fixes it at level 4.
 */
package com.ll100.leaf.model

class ExpertLevel : DifficultyLevel() {
    init {
        level = 4
    }
}

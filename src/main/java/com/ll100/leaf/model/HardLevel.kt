/*
 * A difficulty level whose initializer fixes it at level 3.
 */
package com.ll100.leaf.model

class HardLevel : DifficultyLevel() {
    init {
        level = 3
    }
}

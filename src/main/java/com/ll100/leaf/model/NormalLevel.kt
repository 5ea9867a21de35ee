/*
 * A difficulty level whose initializer fixes it at level 2.
 */
package com.ll100.leaf.model

class NormalLevel : DifficultyLevel() {
    init {
        level = 2
    }
}

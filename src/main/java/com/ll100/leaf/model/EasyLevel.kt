/*
 * A difficulty level whose initializer fixes it at level 1.
 */
package com.ll100.leaf.model

class EasyLevel : DifficultyLevel() {
    init {
        level = 1
    }
}

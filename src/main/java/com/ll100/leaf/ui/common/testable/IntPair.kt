/*
 * Holds two mutable integers, both starting at zero, with no other behavior.
 */
package com.ll100.leaf.ui.common.testable

class IntPair {
    var first: Int = 0
    var second: Int = 0
}

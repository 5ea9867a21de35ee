/*
 * Three modes; the statistics factories pass one to the question grid as style.
 */
package com.ll100.leaf.ui.common.testable

enum class TestableMode {
    PENDING, PREVIEW, FINISHED
}

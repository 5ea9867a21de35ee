/*
 * Testable event that only carries the QuestionBlank given at construction.
 */
package com.ll100.leaf.ui.common.testable

import com.ll100.leaf.model.QuestionBlank

class UserInputEvent(val input: QuestionBlank) : Testable {
}

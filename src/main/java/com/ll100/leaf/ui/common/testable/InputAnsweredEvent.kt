/*
 * Event dispatched after the user's answer text for a blank has been stored.
 */
package com.ll100.leaf.ui.common.testable

import com.ll100.leaf.model.QuestionBlank

class InputAnsweredEvent(val input: QuestionBlank) : Testable {
}

/*
 * Event dispatched when the input widget for a blank is about to be shown.
 */
package com.ll100.leaf.ui.common.testable

import com.ll100.leaf.model.QuestionBlank

class InputPresentedEvent(val input: QuestionBlank) : Testable {
}

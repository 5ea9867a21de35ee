/*
 * Wraps a single checked flag as a Testable value.
 */
package com.ll100.leaf.ui.common.testable

class BooleanState(val isChecked: Boolean) :Testable

package com.ll100.leaf.ui.common.testable

/**
 * A Testable that carries only an elapsed time value.
 */
class ElapsedTime(val spentTime: Long) : Testable

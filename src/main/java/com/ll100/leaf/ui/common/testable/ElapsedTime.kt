package com.ll100.leaf.ui.common.testable

/**
 * A Testable that carries only the id of the entry being played.
 */
class ElapsedTime(val entryId: Long) : Testable

package com.ll100.leaf.ui.common.testable

import java.math.BigDecimal

/**
 * Outcome of evaluating one recorded question: the engine score (0 to 100) for read-aloud and
 * dialog questions, or the recognised text for speech questions.
 */
class SpeakableResult(val questionId: Long, val score: BigDecimal?, val text: String?)

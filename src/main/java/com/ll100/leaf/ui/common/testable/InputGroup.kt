package com.ll100.leaf.ui.common.testable

import com.ll100.leaf.model.QuoteNode

/**
 * start and end are character offsets into the question text, and end is mutable so the range can
 * grow.
 */
class InputGroup(val start: Int, var end: Int, val element: QuoteNode, val inputMapping: MutableMap<Int, Pair<Int, Int>> = HashMap())

/*
 * Indexes QuestionPage entries both by their own id and by their question's suite id.
 */
package com.ll100.leaf.ui.common.testable

import com.ll100.leaf.model.Catalog
import com.ll100.leaf.model.MultiMap

class SuiteQuestionStore: Catalog<QuestionPage>() {
	lateinit var suiteId: MultiMap<Long, QuestionPage>

	override fun initialize() {
		id = lookup.indexBy { it.id }
		// Questions without a suiteId are grouped under the key -1.
		suiteId = lookup.indexBy { it.question.suiteId ?: -1 }
	}
}

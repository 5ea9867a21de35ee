/*
 * Indexes SuitePage entries both by their own id and by their suite's id, and initialize builds
 * both maps from lookup.
 */
package com.ll100.leaf.ui.common.testable

import com.ll100.leaf.model.Catalog
import com.ll100.leaf.model.MultiMap

class SuitePageStore: Catalog<SuitePage>() {
	lateinit var suiteId: MultiMap<Long, SuitePage>

	override fun initialize() {
		id = lookup.indexBy { it.id }
		suiteId = lookup.indexBy { it.suite.id }
	}
}

/*
 * Tells whether an id belongs to any courseware in the list, so removeAll can drop those ids.
 */
package com.ll100.leaf.ui.student_errorbag

import com.ll100.leaf.model.Courseware2

internal class ContainsIdPredicate (val list: List<Courseware2>) : (Long) -> Boolean {
    override fun invoke(p1: Long): Boolean {
        return list.any { it.id == p1 }
    }
}

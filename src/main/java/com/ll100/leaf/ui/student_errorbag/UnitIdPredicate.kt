/*
 * Tells whether an id belongs to any unit in the list, so removeAll can drop those ids.
 */
package com.ll100.leaf.ui.student_errorbag

import com.ll100.leaf.model.Unit2

internal class UnitIdPredicate (val list: List<Unit2>) : (Long) -> Boolean {
    override fun invoke(p1: Long): Boolean {
        return list.any { it.id == p1 }
    }
}

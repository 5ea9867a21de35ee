package com.ll100.leaf.ui.common.testable

import d.a.e_2

interface Toggleable {
    /**
     * By default the item is always enabled; implementers override this to emit changes.
     */
    fun observeEnabled(): e_2<Boolean> = e_2.c(true)
}

package com.ll100.leaf.ui.common.widget

internal class SingleArgCallback constructor(private val callback: c.g.a.a.e_2) : (String) -> Unit {
    /**
     * Each call forwards the reply straight back to the page through the bridge callback.
     */
    override fun invoke(arg: String) {
        callback.a(arg)
    }
}

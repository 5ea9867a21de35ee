package com.ll100.leaf.ui.common.widget

internal class HandlerAdapter constructor(private val action: (String, (String) -> Unit) -> Unit) : c.g.a.a.a_2 {
    override fun a(data: String?, callback: c.g.a.a.e_2) {
        // A null payload from the page throws here, since actions take a non-null String.
        action(data!!, SingleArgCallback(callback))
    }
}

/*
 * Text content element whose base spannable string is empty; subclasses may override it.
 */
package com.ll100.leaf.model

import android.text.SpannableString

open class TextBlock : ContentElement() {
    override fun accept(visitor: NodeVisitor) {
        visitor.visit(this)
    }

    open fun buildSpannableString(): SpannableString {
        return SpannableString("")
    }
}

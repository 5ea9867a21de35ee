/*
 * Opens the soft keyboard for a given view.
 */
package com.ll100.leaf.utils

import android.content.Context
import android.view.View
import android.view.inputmethod.InputMethodManager

object KeyboardUtils {
    fun showKeyboard(view: View) {
        val manager = view.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // showSoftInput acts on a view that has input focus, which is why focusAndOpenSoftKeyboard
        // requests focus first.
        manager.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT)
    }

    /**
     * Moves the focus to the view first, then opens the soft keyboard for it.
     */
    fun focusAndOpenSoftKeyboard(view: View) {
        view.requestFocus()
        showKeyboard(view)
    }
}

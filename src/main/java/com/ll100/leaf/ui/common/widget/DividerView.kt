/*
 * Inflates the divider_view layout into this LinearLayout as its children when the view is
 * constructed from code.
 */
package com.ll100.leaf.ui.common.widget

import android.content.Context
import android.view.LayoutInflater
import android.widget.LinearLayout
import com.ll100.bang_english.R

class DividerView(context: Context) : LinearLayout(context) {
    init {
        val inflater = LayoutInflater.from(context);
        inflater.inflate(R.layout.divider_view, this);
    }
}

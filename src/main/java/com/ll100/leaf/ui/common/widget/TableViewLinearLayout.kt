/*
 * A vertical LinearLayout that draws the tableview_divider drawable before the first child,
 * between children and after the last. It can be built from XML or from code through the
 * JvmOverloads constructor, and the drawable is resolved with the context theme.
 */
package com.ll100.leaf.ui.common.widget

import android.content.Context
import android.util.AttributeSet
import android.widget.LinearLayout
import androidx.core.content.res.ResourcesCompat
import com.ll100.bang_english.R

class TableViewLinearLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyle: Int = 0) : LinearLayout(context, attrs, defStyle) {

    init {
        orientation = LinearLayout.VERTICAL
        setDividerDrawable(ResourcesCompat.getDrawable(resources, R.drawable.tableview_divider, context.theme))
        showDividers = LinearLayout.SHOW_DIVIDER_BEGINNING or LinearLayout.SHOW_DIVIDER_MIDDLE or LinearLayout.SHOW_DIVIDER_END
    }
}

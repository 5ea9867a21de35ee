/*
 * Both setSelection overloads compare the requested position with the current one before
 * delegating. On a match they call the item-selected listener themselves after the super call,
 * passing the selected view and id.
 */
package com.ll100.leaf.ui.common.widget

import android.content.Context
import android.util.AttributeSet

import androidx.appcompat.widget.AppCompatSpinner

/**
 * A spinner that reports a selection to its listener also when the item picked is the one already
 * selected.
 */
class RepeatSelectedSpinner(context: Context, attrs: AttributeSet) : AppCompatSpinner(context, attrs) {

    override fun setSelection(position: Int) {
        // Compared before super runs, since afterwards the two positions always match.
        val sameSelected = position == selectedItemPosition
        super.setSelection(position)
        if (sameSelected) {
            notifySameSelected(position)
        }
    }

    override fun setSelection(position: Int, animate: Boolean) {
        val sameSelected = position == selectedItemPosition
        super.setSelection(position, animate)
        if (sameSelected) {
            notifySameSelected(position)
        }
    }

    private fun notifySameSelected(position: Int) {
        // The spinner itself stays silent when the selection does not change.
        onItemSelectedListener?.onItemSelected(this, selectedView, position, selectedItemId)
    }
}

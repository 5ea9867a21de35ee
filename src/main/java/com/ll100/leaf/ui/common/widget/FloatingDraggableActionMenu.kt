/*
 * Wraps the FloatingActionMenu from the clans fab library. It keeps its three constructors so it
 * can be created from code or inflated from layouts, and adds named open and close calls that
 * forward to the library's own.
 */
package com.ll100.leaf.ui.common.widget

import android.content.Context
import android.util.AttributeSet

import com.github.clans.fab.FloatingActionMenu

/**
 * The floating action menu of the record and student screens, opened and closed from code.
 */
class FloatingDraggableActionMenu : FloatingActionMenu {

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle)

    /**
     * With animate false the menu switches at once.
     */
    fun closeMenu(animate: Boolean) {
        close(animate)
    }

    fun setOpen(animate: Boolean) {
        open(animate)
    }
}

/*
 * Callback through which a chooser hands back the selected courseware keys.
 */
package com.ll100.leaf.ui.teacher_homework

import com.ll100.leaf.account.CoursewareKey

import java.util.ArrayList

interface SelectionCallback {
    fun onItemsSelected(items: ArrayList<CoursewareKey>)
}

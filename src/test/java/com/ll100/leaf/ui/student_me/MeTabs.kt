/*
 * Shared helpers for the me-tab tests select the me tab, find list rows by their text, fetch the
 * notice popup and imitate back navigation. Every finder polls through waitFor, so a caller can
 * use it right after a click without waiting on its own.
 */
package com.ll100.leaf.ui.student_me

import android.app.Activity
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.ll100.bang_english.R
import com.ll100.leaf.AppTest
import com.ll100.leaf.ui.common.TeacherMainActivity
import com.ll100.leaf.ui.common.widget.NoticeDialog
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Shows the "me" tab of either main screen and waits until it lists the account's classes. */
internal fun AppTest.openMeTab(main: Activity) {
    val teacher = main is TeacherMainActivity
    // The student and teacher main screens use different menu item ids for the same tab.
    main.view<BottomNavigationView>(R.id.main_tab).selectedItemId = if (teacher) R.id.teacher_me else R.id.student_me
    // childCount stays 0 until the adapter lays out rows, and a list that is not found also counts
    // as 0.
    waitFor("the me tab's classes") { main.findViewById<RecyclerView>(R.id.student_container_clazz_list)?.childCount ?: 0 > 0 }
}

/**
 * findViewsWithText searches this view and its descendants with a case-insensitive contains match,
 * so a row holding the text anywhere counts.
 */
internal fun View.hasText(text: String) = ArrayList<View>().also { findViewsWithText(it, text, View.FIND_VIEWS_WITH_TEXT) }.isNotEmpty()

/** The row of [list] that shows [text], once the list shows it. */
internal fun AppTest.row(list: RecyclerView, text: String): View {
    var found: View? = null
    waitFor("a row showing $text") {
        // Only the children that are laid out are searched, so a row scrolled out of view is not
        // found.
        found = (0 until list.childCount).map { list.getChildAt(it) }.firstOrNull { it.hasText(text) }
        found != null
    }
    return found!!
}

/** The unread-notice popup of the main screens, once it shows. */
internal fun AppTest.noticePopup(): NoticeDialog {
    waitFor("the notice popup") { ShadowDialog.getShownDialogs().any { it is NoticeDialog && it.isShowing } }
    // last() picks the NoticeDialog shown most recently.
    return ShadowDialog.getShownDialogs().filterIsInstance<NoticeDialog>().last()
}

/** Presses back on [child] and hands the result it set to [parent], as the system does. */
internal fun back(child: Activity, parent: Activity) {
    child.onBackPressed()
    // Robolectric does not deliver activity results on its own. The child's result code and intent
    // are therefore handed to the parent here, and then the main looper is idled so the parent's
    // result handling runs.
    shadowOf(parent).receiveResult(child.intent, shadowOf(child).resultCode, shadowOf(child).resultIntent)
    shadowOf(Looper.getMainLooper()).idle()
}

internal fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()

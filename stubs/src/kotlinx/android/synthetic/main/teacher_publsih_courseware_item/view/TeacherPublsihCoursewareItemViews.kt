// Stand-in for the kotlin-android-extensions synthetic views of layout teacher_publsih_courseware_item
// (the compiler plugin is not available): only the views this app reads.
package kotlinx.android.synthetic.main.teacher_publsih_courseware_item.view

import android.view.View
import android.widget.TextView

/** The child view of this view whose id has the given name in the app's resources. */
private fun <V : View> View.findViewByIdName(name: String): V =
        findViewById(resources.getIdentifier(name, "id", context.packageName))

val View.teacher_publish_courseware_item_sequence: TextView
    get() = findViewByIdName("teacher_publish_courseware_item_sequence")

val View.teacher_publish_courseware_item_title: TextView
    get() = findViewByIdName("teacher_publish_courseware_item_title")

val View.teacher_publish_courseware_item_secondary: TextView
    get() = findViewByIdName("teacher_publish_courseware_item_secondary")

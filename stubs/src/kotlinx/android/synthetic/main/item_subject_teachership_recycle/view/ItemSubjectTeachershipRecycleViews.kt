// Stand-in for the kotlin-android-extensions synthetic views of layout item_subject_teachership_recycle
// (the compiler plugin is not available): only the views this app reads.
package kotlinx.android.synthetic.main.item_subject_teachership_recycle.view

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

/** The child view of this view whose id has the given name in the app's resources. */
private fun <V : View> View.findViewByIdName(name: String): V =
        findViewById(resources.getIdentifier(name, "id", context.packageName))

val View.subject_item_name: TextView
    get() = findViewByIdName("subject_item_name")

val View.subject_item_teachership_recycle: RecyclerView
    get() = findViewByIdName("subject_item_teachership_recycle")

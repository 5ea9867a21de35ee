// Stand-in for the KotterKnife library (not served): only the members this app calls.
package kotterknife

import android.app.Activity
import android.app.Dialog
import android.view.View
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

fun <V : View> View.bindView(id: Int): ReadOnlyProperty<View, V> =
        required(id) { view: View, viewId -> view.findViewById(viewId) }

fun <V : View> Activity.bindView(id: Int): ReadOnlyProperty<Activity, V> =
        required(id) { activity: Activity, viewId -> activity.findViewById(viewId) }

fun <V : View> Dialog.bindView(id: Int): ReadOnlyProperty<Dialog, V> =
        required(id) { dialog: Dialog, viewId -> dialog.findViewById(viewId) }

fun <V : View> Fragment.bindView(id: Int): ReadOnlyProperty<Fragment, V> =
        required(id) { fragment: Fragment, viewId -> fragment.view?.findViewById(viewId) }

fun <V : View> RecyclerView.ViewHolder.bindView(id: Int): ReadOnlyProperty<RecyclerView.ViewHolder, V> =
        required(id) { holder: RecyclerView.ViewHolder, viewId -> holder.itemView.findViewById(viewId) }

fun <V : View> Activity.bindOptionalView(id: Int): ReadOnlyProperty<Activity, V?> =
        optional(id) { activity: Activity, viewId -> activity.findViewById(viewId) }

private fun viewNotFound(id: Int, desc: KProperty<*>): Nothing =
        throw IllegalStateException("View ID $id for '${desc.name}' not found.")

@Suppress("UNCHECKED_CAST")
private fun <T, V : View> required(id: Int, finder: (T, Int) -> View?) =
        Lazy { t: T, desc -> finder(t, id) as V? ?: viewNotFound(id, desc) }

@Suppress("UNCHECKED_CAST")
private fun <T, V : View> optional(id: Int, finder: (T, Int) -> View?) =
        Lazy { t: T, _ -> finder(t, id) as V? }

/** Looks the view up on first read and keeps it for later reads, until a fragment's view is a new one. */
private class Lazy<in T, out V>(private val initializer: (T, KProperty<*>) -> V) : ReadOnlyProperty<T, V> {
    private object EMPTY

    private var value: Any? = EMPTY
    private var root: View? = null

    @Suppress("UNCHECKED_CAST")
    override fun getValue(thisRef: T, property: KProperty<*>): V {
        val current = (thisRef as? Fragment)?.view
        // KotterKnife itself never looks again after the first hit.
        if (value == EMPTY || current != null && current !== root) {
            value = initializer(thisRef, property)
            root = current
        }
        return value as V
    }
}

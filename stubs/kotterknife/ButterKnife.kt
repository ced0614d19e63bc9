// Stand-in for kotterknife (view binding by lazy findViewById), which no registry serves. Written from
// the app's callers, with only the forms they use: bindView on Activity, Fragment (support v4) and
// RecyclerView.ViewHolder, bindOptionalView and bindViews on Activity. Its JVM class is
// kotterknife.ButterKnifeKt: the Java view holders call ButterKnifeKt.bindView(this, id) and read the
// result through ReadOnlyProperty.getValue(this, KProperty).
package kotterknife

import android.app.Activity
import android.support.v4.app.Fragment
import android.support.v7.widget.RecyclerView
import android.view.View
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

fun <V : View> Activity.bindView(id: Int): ReadOnlyProperty<Activity, V> =
        ViewLookup({ it }) { activity, property -> activity.findViewById<View>(id).required(id, property) }

fun <V : View> Activity.bindOptionalView(id: Int): ReadOnlyProperty<Activity, V?> =
        ViewLookup({ it }) { activity, _ -> activity.findViewById<View>(id).optional() }

fun <V : View> Activity.bindViews(vararg ids: Int): ReadOnlyProperty<Activity, List<V>> =
        ViewLookup({ it }) { activity, property -> ids.map { id -> activity.findViewById<View>(id).required<V>(id, property) } }

fun <V : View> Fragment.bindView(id: Int): ReadOnlyProperty<Fragment, V> =
        ViewLookup({ it.view }) { fragment, property ->
            val root = fragment.view ?: throw IllegalStateException("'${property.name}' read while the fragment has no view")
            root.findViewById<View>(id).required(id, property)
        }

fun <V : View> RecyclerView.ViewHolder.bindView(id: Int): ReadOnlyProperty<RecyclerView.ViewHolder, V> =
        ViewLookup({ it.itemView }) { holder, property -> holder.itemView.findViewById<View>(id).required(id, property) }

@Suppress("UNCHECKED_CAST")
private fun <V : View> View?.required(id: Int, property: KProperty<*>): V =
        this as V? ?: throw IllegalStateException("No view with id 0x${Integer.toHexString(id)} for '${property.name}'")

@Suppress("UNCHECKED_CAST")
private fun <V : View> View?.optional(): V? = this as V?

/**
 * Looks its view(s) up on the first read and keeps them while the owner's root stays the same: a
 * fragment's view tree is new each time its view is recreated, so it is searched again then.
 */
private class ViewLookup<in R, out V>(
        private val rootOf: (R) -> Any?,
        private val find: (R, KProperty<*>) -> V
) : ReadOnlyProperty<R, V> {
    private var root: Any? = null
    private var value: Any? = null

    override fun getValue(thisRef: R, property: KProperty<*>): V {
        val current = rootOf(thisRef)
        // Kotterknife itself keeps the first lookup until KotterKnife.reset; here a recreated
        // fragment view is searched again on the next read.
        if (root == null || current !== root) {
            value = find(thisRef, property)
            root = current
        }
        @Suppress("UNCHECKED_CAST")
        return value as V
    }
}

/*
 * Provides property delegates that look up a view by ID on first read, for views, activities and
 * fragments. Each bindView or bindViews pairs the IDs with a finder lambda suited to its receiver
 * and hands both to required, which wraps them in a Lazy that keeps the found views. A missing ID
 * throws IllegalStateException naming both the ID and the property.
 */
package butterknife

import android.app.Activity
import android.app.Fragment
import android.view.View
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

public fun <V : View> View.bindView(id: Int): ReadOnlyProperty<View, V> {
	return required(id, getViewFinder())
}

fun <V : View> Activity.bindView(id: Int): ReadOnlyProperty<Activity, V> {
	return required(id, getViewFinder())
}

fun <V : View> Fragment.bindView(id: Int): ReadOnlyProperty<Fragment, V> {
	return required(id, getViewFinder())
}

fun <V : View> View.bindViews(vararg ids: Int): ReadOnlyProperty<View, List<V>> {
	return required(ids, getViewFinder())
}

private fun View.getViewFinder(): View.(Int) -> View? {
	return { findViewById(it) }
}

private fun Activity.getViewFinder(): Activity.(Int) -> View? {
	return { findViewById(it) }
}

private fun Fragment.getViewFinder(): Fragment.(Int) -> View? {
	// Searches the fragment's own view, so the property must be read only after that view has been
	// created.
	return { view.findViewById(it) }
}

private fun viewNotFound(id: Int, desc: KProperty<*>): Nothing {
	throw IllegalStateException("View ID $id for '${desc.name}' not found.")
}

private fun <T, V : View> required(id: Int, finder: T.(Int) -> View?): Lazy<T, V> {
	return Lazy { t, desc -> t.finder(id) as V? ?: viewNotFound(id, desc) }
}

private fun <T, V : View> required(ids: IntArray, finder: T.(Int) -> View?): Lazy<T, List<V>> {
	// IDs are looked up in the given order; the list keeps that order, and the first missing ID
	// throws.
	return Lazy { t, desc -> ids.map { id -> t.finder(id) as V? ?: viewNotFound(id, desc) } }
}

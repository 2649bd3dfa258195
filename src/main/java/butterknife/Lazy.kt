/*
 * Caches the initializer's first result, using a private sentinel so that a computed null is also
 * kept.
 */
package butterknife

import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

internal class Lazy<in T, out V>(private val initializer: (T, KProperty<*>) -> V) : ReadOnlyProperty<T, V> {

	private object EMPTY

	private var value: Any? = EMPTY

	override fun getValue(thisRef: T, property: KProperty<*>): V {
		if (value == EMPTY) {
			value = initializer(thisRef, property)
		}
		return value as V
	}
}

// Stand-in for the app's JavaScript runtime (io.dcloud.uts): JavaScript arrays and objects as the
// module uses them.
package io.dcloud.uts

open class UTSArray<T> : ArrayList<T>() {
	val length: Number
		get() = size

	fun includes(element: T): Boolean = contains(element)

	fun push(vararg elements: T): Number {
		addAll(elements)
		return size
	}
}

fun <T> _uA(vararg elements: T): UTSArray<T> {
	val array = UTSArray<T>()
	array.addAll(elements)
	return array
}

/** A JavaScript object: string keys in insertion order. */
open class UTSJSONObject : LinkedHashMap<String, Any?>()

/** A JavaScript Map: keys in insertion order. */
open class Map<K, V> : LinkedHashMap<K, V>()

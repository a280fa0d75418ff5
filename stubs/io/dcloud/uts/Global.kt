// Stand-in for the app's JavaScript runtime (io.dcloud.uts): the console and the number
// operators the module calls, computed as JavaScript computes them.
package io.dcloud.uts

import java.math.BigDecimal
import java.math.RoundingMode

object console {
	fun log(vararg args: Any?) {
		println(args.joinToString(" "))
	}
}

private fun Number.isIntegral(): Boolean = this is Int || this is Long || this is Short || this is Byte

private fun integral(value: Long): Number =
	if (value >= Int.MIN_VALUE && value <= Int.MAX_VALUE) value.toInt() else value

operator fun Number.compareTo(other: Number): Int =
	if (isIntegral() && other.isIntegral()) toLong().compareTo(other.toLong())
	else toDouble().compareTo(other.toDouble())

operator fun Number.plus(other: Number): Number =
	if (isIntegral() && other.isIntegral()) integral(toLong() + other.toLong())
	else toDouble() + other.toDouble()

operator fun Number.minus(other: Number): Number =
	if (isIntegral() && other.isIntegral()) integral(toLong() - other.toLong())
	else toDouble() - other.toDouble()

fun numberEquals(a: Number, b: Number): Boolean = a.compareTo(b) == 0

/** digits decimals, rounded half up from the number's exact value, always with a '.'. */
fun Number.toFixed(digits: Number): String =
	BigDecimal(toDouble()).setScale(digits.toInt(), RoundingMode.HALF_UP).toPlainString()

fun Number.toString(radix: Number): String {
	val value = toDouble()
	return if (isIntegral() || (value == Math.floor(value) && !value.isInfinite()))
		java.lang.Long.toString(toLong(), radix.toInt())
	else value.toString()
}

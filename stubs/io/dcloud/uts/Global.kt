// Stand-in for the app's JavaScript runtime (io.dcloud.uts): the JavaScript globals and number
// operators the module calls, computed as JavaScript computes them.
package io.dcloud.uts

import android.os.Handler
import android.os.Looper
import java.math.BigDecimal
import java.math.RoundingMode

object console {
	fun log(vararg args: Any?) {
		println(args.joinToString(" "))
	}
}

private var lastTimerId = 0

/** Runs callback on the main looper after ms milliseconds; returns the timer's id. */
fun setTimeout(callback: () -> Unit, ms: Number): Number {
	Handler(Looper.getMainLooper()).postDelayed(callback, ms.toLong())
	lastTimerId = lastTimerId + 1
	return lastTimerId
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

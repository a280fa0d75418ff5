// Stand-in for the app's JavaScript runtime (io.dcloud.uts): a JavaScript function handed to the
// module. The JavaScript side (the example or a test) implements invoke.
package io.dcloud.uts

abstract class UTSCallback {
	open var fnJS: Any? = null

	abstract fun invoke(vararg args: Any?): Any?
}

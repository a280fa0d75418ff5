package uts.sdk.modules.cyKeepalive

import android.app.Activity
import android.app.Application
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSCallback
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLooper
import java.io.ByteArrayOutputStream
import java.io.PrintStream

/** Plays the page script's callback: records what the module calls it with. */
class Recorder : UTSCallback() {
	val calls = ArrayList<List<Any?>>()

	override fun invoke(vararg args: Any?): Any? {
		calls.add(args.toList())
		return null
	}

	/** The first argument of each call. */
	val values: List<Any?> get() = calls.map { it.firstOrNull() }
}

val app: Application get() = RuntimeEnvironment.getApplication()

/** The page activity, created and resumed as the host would, once its runtime is up. */
fun pageActivity(): ActivityController<Activity> {
	UTSAndroid.getUniActivity()
	return Robolectric.buildActivity(Activity::class.java).setup()
}

/** The service Android creates from the intent that registerByJs sent. */
fun startSentService(): LocationService {
	val intent = shadowOf(app).nextStartedService
	return Robolectric.buildService(LocationService::class.java, intent).create().startCommand(0, 1).get()
}

fun idle() = ShadowLooper.idleMainLooper()

/** What the block prints on standard output. */
fun printed(block: () -> Unit): String {
	val out = ByteArrayOutputStream()
	val old = System.out
	System.setOut(PrintStream(out, true, "UTF-8"))
	try {
		block()
	} finally {
		System.setOut(old)
	}
	return out.toString("UTF-8")
}

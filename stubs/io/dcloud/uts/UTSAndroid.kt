// Stand-in for the app's JavaScript runtime (io.dcloud.uts), which no registry serves: the members
// this module calls, following the running Application and its activities.
package io.dcloud.uts

import android.app.Activity
import android.app.ActivityThread
import android.app.Application
import android.content.Context
import android.os.Bundle

object UTSAndroid {
	private var trackedApp: Application? = null
	private var resumedActivity: Activity? = null
	private val pauseCallbacks = ArrayList<() -> Unit>()
	private val resumeCallbacks = ArrayList<() -> Unit>()

	fun getAppContext(): Context? = ActivityThread.currentApplication()

	/** The page activity now resumed, or null. */
	fun getUniActivity(): Activity? {
		track()
		return resumedActivity
	}

	fun onAppActivityPause(callback: () -> Unit) {
		track()
		pauseCallbacks.add(callback)
	}

	fun onAppActivityResume(callback: () -> Unit) {
		track()
		resumeCallbacks.add(callback)
	}

	fun getJavaClass(obj: Any): Class<*> = obj.javaClass

	/** Follows the current Application; a new one starts with no activity and no listeners. */
	private fun track() {
		val app = ActivityThread.currentApplication() ?: return
		if (app === trackedApp) return
		trackedApp = app
		resumedActivity = null
		pauseCallbacks.clear()
		resumeCallbacks.clear()
		app.registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
			override fun onActivityResumed(activity: Activity) {
				resumedActivity = activity
				resumeCallbacks.toList().forEach { it() }
			}

			override fun onActivityPaused(activity: Activity) {
				if (resumedActivity === activity) resumedActivity = null
				pauseCallbacks.toList().forEach { it() }
			}

			override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
			override fun onActivityStarted(activity: Activity) {}
			override fun onActivityStopped(activity: Activity) {}
			override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
			override fun onActivityDestroyed(activity: Activity) {}
		})
	}
}

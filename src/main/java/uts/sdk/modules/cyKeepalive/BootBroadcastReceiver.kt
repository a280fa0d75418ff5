/*
 * Starts the app's launch activity after the device boots, but only when the autoStartEnabled flag
 * in the module's private preferences file is true.
 */
package uts.sdk.modules.cyKeepalive

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

internal const val AUTO_START_PREFS = "cy_keepalive"

internal const val AUTO_START_KEY = "autoStartEnabled"

/**
 * 开机广播接收器：setAutoStartEnable(true) 后，开机时打开应用
 */
class BootBroadcastReceiver : BroadcastReceiver() {
	override fun onReceive(context: Context, intent: Intent) {
		val enabled = context.getSharedPreferences(AUTO_START_PREFS, Context.MODE_PRIVATE).getBoolean(AUTO_START_KEY, false)
		if (intent.getAction() == Intent.ACTION_BOOT_COMPLETED && enabled) {
			// Null when the package has no launcher activity, and then the broadcast is ignored.
			val launchIntent = context.getPackageManager().getLaunchIntentForPackage(context.packageName)
			if (launchIntent != null) {
				// A receiver has no activity task, so starting an activity from it needs a new
				// task.
				launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
				context.startActivity(launchIntent)
			}
		}
	}
}

/*
 * Opened by the service notification's tap. It broadcasts the click action, restricted to this
 * package, which NotificationManager's receiver turns into onClick with the configured extra data.
 * It then starts the launch activity and finishes at once.
 */
package uts.sdk.modules.cyKeepalive

import android.app.Activity
import android.content.Intent
import android.os.Bundle

/**
 * 前台服务通知的点击入口：广播点击事件后打开应用，自身不显示
 */
class NotificationClickActivity : Activity() {
	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		sendBroadcast(Intent(notificationClickAction(this)).setPackage(packageName))
		val launchIntent = packageManager.getLaunchIntentForPackage(packageName)
		if (launchIntent != null) {
			startActivity(launchIntent)
		}
		finish()
	}
}

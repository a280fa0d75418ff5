/*
 * Turns screen broadcasts into a boolean callback: true for ACTION_SCREEN_ON and false for
 * ACTION_SCREEN_OFF. Any other action is ignored.
 */
package uts.sdk.modules.cyKeepalive

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * 屏幕状态接收器
 */
internal class ScreenBroadcastReceiver(callback: (Boolean) -> Unit) : BroadcastReceiver() {
	
	private val onScreenChanged: ((Boolean) -> Unit) = callback
	
	override fun onReceive(context: Context, intent: Intent) {
		val action = intent.getAction()
		
		if (action == Intent.ACTION_SCREEN_ON) {
			onScreenChanged(true)
		} else if (action == Intent.ACTION_SCREEN_OFF) {
			onScreenChanged(false)
		}
	}
}

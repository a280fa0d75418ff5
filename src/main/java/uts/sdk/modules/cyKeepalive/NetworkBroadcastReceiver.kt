/*
 * Turns connectivity-change broadcasts into a Boolean callback saying whether the active network
 * is connected; any other action is ignored.
 */
package uts.sdk.modules.cyKeepalive

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager

/**
 * 网络状态接收器
 */
internal class NetworkBroadcastReceiver(callback: (Boolean) -> Unit) : BroadcastReceiver() {

	private val onNetworkChanged: ((Boolean) -> Unit) = callback

	override fun onReceive(context: Context, intent: Intent) {
		// On a connectivity change, reports whether there is a connected network now.
		if (intent.getAction() == ConnectivityManager.CONNECTIVITY_ACTION) {
			val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
			// With no active network the call yields null, which the == true comparison turns into
			// false.
			onNetworkChanged(connectivityManager.getActiveNetworkInfo()?.isConnected() == true)
		}
	}
}

/*
 * Owns at most one wake lock and one WiFi lock, both named with the shared config tag. It checks
 * and requests battery-optimisation exemptions through PermissionManager and the system request
 * screen. acquire replaces any previous wake lock, acquireWifi keeps a lock that is already held,
 * and cleanup releases both.
 */
package uts.sdk.modules.cyKeepalive

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.net.wifi.WifiManager
import android.os.Build
import android.os.PowerManager
import android.provider.Settings
import io.dcloud.uts.compareTo
import io.dcloud.uts.console

/**
 * 唤醒锁、WiFi 锁与电池优化管理
 */
internal class WakeLockManager(private val context: Context) {
	private val config: WakeLockConfig = createDefaultWakeLockConfig()
	private val permissionManager: PermissionManager = PermissionManager(context)
	private var wakeLock: PowerManager.WakeLock? = null
	private var wifiLock: WifiManager.WifiLock? = null

	fun setConfig(type: Number, tag: String) {
		config.type = type
		config.tag = tag
	}

	/**
	 * timeout 单位毫秒，<= 0 表示不超时
	 */
	fun acquire(timeout: Number) {
		// Releases the previous lock first, so a new type, tag or timeout replaces the old lock
		// instead of stacking on it.
		release()
		try {
			val powerManager = context.getSystemService(Context.POWER_SERVICE) as PowerManager
			val lock = powerManager.newWakeLock(config.type.toInt(), config.tag)
			// Example: 60 000 holds the lock for one minute, while 0 or less holds it until
			// release().
			if (timeout > 0) {
				lock.acquire(timeout.toLong())
			} else {
				lock.acquire()
			}
			// Stored only after a successful acquire; after a failure wakeLock stays null, because
			// release() already cleared it.
			wakeLock = lock
		} catch (e: Exception) {
			console.log("cy-Keepalive: 获取唤醒锁失败: " + e.message)
		}
	}

	fun release() {
		// Releasing a lock that is no longer held, for example after its timeout ran out, throws,
		// so the isHeld check comes first.
		if (wakeLock?.isHeld() == true) {
			wakeLock?.release()
		}
		wakeLock = null
	}

	fun acquireWifi() {
		// An already held lock is kept, so repeated calls do not create more locks.
		if (wifiLock?.isHeld() == true) {
			return
		}
		val wifiManager = context.getApplicationContext().getSystemService(Context.WIFI_SERVICE) as WifiManager
		wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, config.tag)
		wifiLock?.acquire()
	}

	fun releaseWifi() {
		if (wifiLock?.isHeld() == true) {
			wifiLock?.release()
		}
		wifiLock = null
	}

	fun cleanup() {
		release()
		releaseWifi()
	}

	fun isIgnoringBatteryOptimizations(): Boolean {
		return permissionManager.check("battery_optimization").granted
	}

	/**
	 * 弹出系统对话框，请求把本应用加入电池优化白名单
	 */
	fun requestIgnoreBatteryOptimizations() {
		// The exemption request screen exists from API 23; on earlier versions the call returns
		// without doing anything.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			return
		}
		try {
			val intent = Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS)
			intent.setData(Uri.parse("package:" + context.packageName))
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
			context.startActivity(intent)
		} catch (e: Exception) {
			// If the request screen cannot be opened, the general battery optimisation settings
			// are opened instead.
			console.log("cy-Keepalive: 请求电池优化白名单失败")
			openBatteryOptimizationSettings()
		}
	}

	fun openBatteryOptimizationSettings() {
		permissionManager.openBatteryOptimizationSettings()
	}
}

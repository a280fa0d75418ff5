/*
 * Maps this module's permission names onto Android runtime permissions, reads their status and
 * asks the user for them. check decides every granted value, and request, has and requestMultiple
 * all go through it. notification and battery_optimization are read from system services and can
 * only be changed by opening settings screens. Requests get no result callback from the system:
 * they store a closure in pendingResult, and the resume listener registered in init runs it when
 * the page returns after the dialog.
 */
package uts.sdk.modules.cyKeepalive

import android.Manifest
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.PowerManager
import android.provider.Settings
import io.dcloud.uts.Map
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts._uA
import io.dcloud.uts.compareTo
import io.dcloud.uts.console
import io.dcloud.uts.numberEquals

/**
 * 权限管理器
 */
internal class PermissionManager(private val context: Context) {
	// 权限对话框关闭、页面恢复后要执行的结果检查
	private var pendingResult: (() -> Unit)? = null

	/**
	 * The listener clears pendingResult before invoking it, so each stored check runs at most
	 * once. A later request replaces an earlier closure that has not run yet.
	 */
	init {
		UTSAndroid.onAppActivityResume(fun() {
			val result = pendingResult
			pendingResult = null
			result?.invoke()
		})
	}

	/**
	 * 根据权限名称获取Android权限字符串数组
	 */
	private fun getPermissionString(permission: String): UTSArray<String> {
		// check and request treat a name that maps to an empty array as needing no runtime
		// permission and report it granted. Unknown names fall into the same case.
		return when (permission) {
			"location", "background_location", "location_always" -> {
				// 不申请定位权限，返回空数组
				return UTSArray()
			}
			"camera" -> {
				return _uA(Manifest.permission.CAMERA)
			}
			"microphone" -> {
				return _uA(Manifest.permission.RECORD_AUDIO)
			}
			"contacts" -> {
				// 不申请联系人权限，返回空数组
				return UTSArray()
			}
			"phone" -> {
				// 不申请电话权限，返回空数组
				return UTSArray()
			}
			"storage" -> {
				// From API 33 (TIRAMISU), storage means the three media-read permissions; below
				// that it means external read and write. check needs every entry granted.
				return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
					_uA(
						Manifest.permission.READ_MEDIA_IMAGES,
						Manifest.permission.READ_MEDIA_VIDEO,
						Manifest.permission.READ_MEDIA_AUDIO
					)
				} else {
					_uA(
						Manifest.permission.READ_EXTERNAL_STORAGE,
						Manifest.permission.WRITE_EXTERNAL_STORAGE
					)
				}
			}
			"notification" -> {
				// 通知权限单独处理，这里返回空数组
				return UTSArray()
			}
			"battery_optimization" -> {
				// 电池优化白名单需要特殊处理，不是标准权限
				return UTSArray()
			}
			else -> {
				return UTSArray()
			}
		}
	}

	/**
	 * 检查权限状态
	 */
	fun check(permission: String): PermissionStatus {
		// 通知权限特殊处理
		if (permission == "notification") {
			// areNotificationsEnabled exists from API 24 (N); on older versions notifications
			// count as enabled.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
				val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
				val areNotificationsEnabled = notificationManager.areNotificationsEnabled()
				return PermissionStatus(areNotificationsEnabled, false, true)
			}
			return PermissionStatus(true, false, true)
		}
		
		// 电池优化白名单特殊处理
		if (permission == "battery_optimization") {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				val powerManager = context.getSystemService(Context.POWER_SERVICE) as PowerManager
				val isIgnoringBatteryOptimizations = powerManager.isIgnoringBatteryOptimizations(context.packageName)
				return PermissionStatus(isIgnoringBatteryOptimizations, false, true)
			}
			return PermissionStatus(true, false, true)
		}
		
		// Runtime permissions start at API 23 (M); below that they are granted at install.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			// Android 6.0以下默认有权限
			return PermissionStatus(true, false, true)
		}
		
		val androidPermissions = getPermissionString(permission)
		if (numberEquals(androidPermissions.length, 0)) {
			// 无需权限的项目默认已授权
			return PermissionStatus(true, false, true)
		}
		
		// Rationale is only looked at from the first denied permission onward. Example: storage on
		// API 33 with images granted and video denied gives granted false, and rationale is true
		// if the activity reports it for video or audio.
		var allGranted = true
		var shouldShowRationale = false
		
		// Without an activity, rationale stays false and granted comes from context alone.
		val activity = UTSAndroid.getUniActivity()
		for (p in androidPermissions) {
			val isGranted = context.checkSelfPermission(p) == PackageManager.PERMISSION_GRANTED
			if (!isGranted) {
				allGranted = false
			}
			// 检查是否应该显示权限说明
			if (!allGranted && activity != null && activity.shouldShowRequestPermissionRationale(p)) {
				shouldShowRationale = true
			}
		}
		
		return PermissionStatus(allGranted, shouldShowRationale, !allGranted)
	}

	/**
	 * 请求权限
	 */
	fun request(permission: String, callback: ((Boolean) -> Unit)?) {
		// 通知权限特殊处理 - 只能跳转设置，无法直接请求
		if (permission == "notification") {
			// The callback gets false at once because the settings screen reports nothing back;
			// check can read the new state later.
			openNotificationSettings()
			callback?.invoke(false)
			return
		}
		
		// 电池优化白名单特殊处理 - 只能跳转设置，无法直接请求
		if (permission == "battery_optimization") {
			openBatteryOptimizationSettings()
			callback?.invoke(false)
			return
		}
		
		// The special names are handled before this test, so they open their settings screens even
		// below API 23.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			callback?.invoke(true)
			return
		}
		
		val androidPermissions = getPermissionString(permission)
		if (numberEquals(androidPermissions.length, 0)) {
			callback?.invoke(true)
			return
		}
		
		val activity = UTSAndroid.getUniActivity()
		if (activity == null) {
			callback?.invoke(false)
			return
		}
		
		// 检查是否已经有权限
		val currentStatus = check(permission)
		if (currentStatus.granted) {
			callback?.invoke(true)
			return
		}
		
		try {
			// The dialog pauses the page; check runs again once the page resumes after the answer.
			activity.requestPermissions(androidPermissions.toTypedArray(), 1001)
			// Without a callback nothing is stored, so any earlier pending closure stays in place.
			if (callback != null) {
				pendingResult = fun() {
					val status = check(permission)
					callback(status.granted)
				}
			}
		} catch (e: Exception) {
			// On failure the callback gets false and no pending check is stored.
			console.log("cy-Keepalive: 请求权限失败: " + e.message)
			callback?.invoke(false)
		}
	}

	/**
	 * 检查多个权限
	 */
	fun has(permissions: UTSArray<String>): UTSJSONObject {
		// Each key gets check(...).granted. For example, ["camera","notification"] gives camera's
		// runtime state and whether notifications are enabled. A repeated name sets the same key
		// again.
		val result = UTSJSONObject()
		for (permission in permissions) {
			val status = check(permission)
			result.set(permission, status.granted)
		}
		return result
	}

	/**
	 * 请求多个权限
	 */
	fun requestMultiple(permissions: UTSArray<String>, callback: ((PermissionRequestResult) -> Unit)?) {
		// Below API 23 every name, including notification and battery_optimization, is reported
		// true without calling check.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			val results = UTSJSONObject()
			for (p in permissions) {
				results.set(p, true)
			}
			callback?.invoke(PermissionRequestResult(true, results))
			return
		}
		
		// 收集所有需要请求的Android权限（排除特殊权限）
		val allAndroidPermissions = UTSArray<String>()
		val permissionMapping = Map<String, UTSArray<String>>()
		
		// Example on API 33: ["storage","camera","notification"] collects the three media
		// permissions plus CAMERA. notification stays out of the dialog but is still reported
		// through check in the results. The includes test adds each Android permission only once.
		for (permission in permissions) {
			// 跳过特殊权限（通知和电池优化）
			if (permission == "notification" || permission == "battery_optimization") {
				continue
			}
			
			val androidPermissions = getPermissionString(permission)
			// 只有需要权限的项目才加入
			if (androidPermissions.length > 0) {
				permissionMapping.set(permission, androidPermissions)
				for (p in androidPermissions) {
					if (!allAndroidPermissions.includes(p)) {
						allAndroidPermissions.push(p)
					}
				}
			}
		}
		
		// 如果没有需要请求的权限（全是特殊权限），直接检查状态
		if (numberEquals(allAndroidPermissions.length, 0)) {
			val results = UTSJSONObject()
			for (permission in permissions) {
				val status = check(permission)
				results.set(permission, status.granted)
			}
			callback?.invoke(PermissionRequestResult(true, results))
			return
		}
		
		val activity = UTSAndroid.getUniActivity()
		if (activity != null) {
			try {
				// The dialog is sent even if some names are already granted. The resume closure
				// rebuilds results from check for every name, so overall success is false if any
				// name, special ones included, is not granted.
				activity.requestPermissions(allAndroidPermissions.toTypedArray(), 1002)
				// 权限对话框关闭、页面恢复后检查权限结果
				pendingResult = fun() {
					val results = UTSJSONObject()
					var allGranted = true
					
					for (permission in permissions) {
						val status = check(permission)
						results.set(permission, status.granted)
						if (!status.granted) {
							allGranted = false
						}
					}
					
					callback?.invoke(PermissionRequestResult(allGranted, results))
				}
				// Returning here leaves the callback to the resume listener. Reaching the code
				// below means there was no activity or requestPermissions threw.
				return
			} catch (e: Exception) {
				console.log("cy-Keepalive: 请求权限失败: " + e.message)
			}
		}
		
		// 如果无法请求权限，全部返回未授权
		val results = UTSJSONObject()
		// Every requested name is reported false.
		for (permission in permissions) {
			results.set(permission, false)
		}
		callback?.invoke(PermissionRequestResult(false, results))
	}

	/**
	 * 打开应用设置页面
	 */
	fun openSettings() {
		try {
			val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
			intent.setData(Uri.parse("package:" + context.packageName))
			// FLAG_ACTIVITY_NEW_TASK is required because context may not be an Activity, and
			// starting an activity from any other Context needs it.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
			context.startActivity(intent)
		} catch (e: Exception) {
			console.log("cy-Keepalive: 打开权限设置失败")
		}
	}

	/**
	 * 打开通知设置页面
	 */
	fun openNotificationSettings() {
		try {
			val intent = Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
			intent.putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName)
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
			// Failures are only logged here; unlike the battery screen, there is no fallback.
			context.startActivity(intent)
		} catch (e: Exception) {
			console.log("cy-Keepalive: 打开通知设置失败")
		}
	}

	/**
	 * 打开电池优化白名单设置页面
	 */
	fun openBatteryOptimizationSettings() {
		try {
			// Below API 23 nothing opens, and since nothing throws, no fallback runs.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				// Android 6.0+ 可以打开电池优化白名单设置
				val intent = Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
				context.startActivity(intent)
			}
		} catch (e: Exception) {
			// Any failure, such as no activity handling the intent, falls back to the app details
			// page.
			console.log("cy-Keepalive: 打开电池优化设置失败")
			// 降级方案：打开应用详情页
			openAppSettings()
		}
	}

	/**
	 * 打开应用详情页面
	 */
	fun openAppSettings() {
		try {
			val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
			intent.setData(Uri.parse("package:" + context.packageName))
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
			context.startActivity(intent)
		} catch (e: Exception) {
			console.log("cy-Keepalive: 打开应用设置失败")
		}
	}

	/**
	 * 打开定位设置页面
	 */
	fun openLocationSettings() {
		try {
			// This opens the system-wide location settings screen, not a per-app page.
			val intent = Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
			context.startActivity(intent)
		} catch (e: Exception) {
			console.log("cy-Keepalive: 打开定位设置失败")
		}
	}
}

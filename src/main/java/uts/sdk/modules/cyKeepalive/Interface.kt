/*
 * Declares KeepLiveInterface together with the data classes its methods exchange. These hold the
 * notification, wake-lock, music and location settings kept by the managers, plus location fixes,
 * permission status and permission request results. The config classes are mutable records: each
 * setter writes one field and the managers read them again when they act.
 */
package uts.sdk.modules.cyKeepalive

import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSJSONObject

/**
 * cy-Keepalive 对外接口：KeepLive 实现的全部方法
 */
interface KeepLiveInterface {
	fun setTitle(title: String)
	fun setContent(content: String)
	fun setSmallIcon(iconName: String)
	fun setLargeIcon(iconName: String)
	fun setChannelId(channelId: String)
	fun setChannelName(channelName: String)
	fun setChannelImportance(importance: Number)
	fun setLockscreenVisibility(visibility: Number)
	fun enableVibration(enable: Boolean)
	fun setNotifaicationSoundEnable(enable: Boolean)
	fun setNotifationId(id: Number)
	fun setNotifationMsgGroup(group: String)
	fun setNotifationExterData(data: String)
	fun setAutoCancel(autoCancel: Boolean)
	fun updateNotification()
	fun cancelNotifation(id: Number)
	fun cancelGroupNotifaon(group: String)
	fun register()
	fun unregister()
	fun restart()
	fun isRunning(): Boolean
	fun checkAppNotification(): Boolean
	fun goNotificationSetting()
	fun onOpenNotificationSetting(callback: (Boolean) -> Unit)
	fun setWakeLock(type: Number, tag: String)
	/**
	 * Milliseconds; WakeLockManager.acquire holds the lock without a timeout when the value is 0
	 * or less.
	 */
	fun acquire(timeout: Number)
	fun releaseAcquire()
	fun isIgnoringBatteryOptimizations(): Boolean
	fun requestIgnoreBatteryOptimizations()
	fun setBackgroundMusicEnabled(enabled: Boolean)
	/**
	 * Applied to both channels of the player, immediately when one is playing.
	 */
	fun setMusicVol(vol: Number)
	fun setMusicId(musicId: String)
	fun onAddBackgroundCallback(callback: (Boolean) -> Unit)
	fun onAddScreenListenerCallback(callback: (Boolean) -> Unit)
	fun onAddNotificationClickListener(callback: (String) -> Unit)
	fun setAutoStartEnable(enable: Boolean)
	fun doStartApplicationWithPackageName(packageName: String)
	fun hideRecentTask(hide: Boolean)
	fun goAndroidSystemAppSetting()
	fun setCrashRestartUIEnabled(enabled: Boolean)
	fun wifilock()
	fun wifiunlock()
	fun toBackground()
	fun getLiveTime(): Number
	/**
	 * Seconds, fractions allowed; TimerManager.startSystemTimer turns them into milliseconds.
	 */
	fun onStartCSystemTimer(intervalSeconds: Number, callback: () -> Unit)
	fun cancelCSystemTimer()
	fun clearAllCTimer()
	/**
	 * startTime is a wall-clock epoch timestamp in ms and interval is in ms, the units
	 * TimerManager.startAlarmTimer passes to AlarmManager.setRepeating.
	 */
	fun startAleraTask(startTime: Number, interval: Number, callback: () -> Unit)
	fun cancleAleraTask()
	fun checkPermission(permission: String): PermissionStatus
	fun requestPermission(permission: String, callback: ((Boolean) -> Unit)?)
	fun hasPermissions(permissions: UTSArray<String>): UTSJSONObject
	fun requestPermissions(permissions: UTSArray<String>, callback: ((PermissionRequestResult) -> Unit)?)
	fun openPermissionSettings()
	fun openBatteryOptimizationSettings()
	fun openAppSettings()
	fun openLocationSettings()
	fun setLocationConfig(config: LocationConfig)
	fun startLocationUpdates(callback: (LocationInfo) -> Unit, errorCallback: ((String) -> Unit)?)
	fun stopLocationUpdates()
	fun getLastKnownLocation(): LocationInfo?
	fun isLocationEnabled(): Boolean
	fun requestLocationPermission()
	fun onNetworkStatusChange(callback: (Boolean) -> Unit)
	fun setDebugLogEnabled(enabled: Boolean)
	fun isDebugLogEnabled(): Boolean
	/**
	 * Milliseconds; the value goes to the location service instance when one exists.
	 */
	fun setLocationPollingInterval(intervalMs: Number)
	fun getLocationPollingInterval(): Number
}

/**
 * Held as one instance per NotificationManager. notificationId is both the id passed to notify and
 * the request code of the click PendingIntent. importance and lockscreenVisibility are converted
 * with toInt() for the channel, and an empty group leaves notifications ungrouped.
 */
data class NotificationConfig(
	var title: String,
	var content: String,
	var smallIconName: String,
	var largeIconName: String,
	var channelId: String,
	var channelName: String,
	var importance: Number,
	var lockscreenVisibility: Number,
	var enableVibration: Boolean,
	var enableSound: Boolean,
	var notificationId: Number,
	var group: String,
	var extraData: String,
	var autoCancel: Boolean
)

/**
 * type goes to PowerManager.newWakeLock as an int; tag names both the wake lock and the WiFi lock.
 */
data class WakeLockConfig(var type: Number, var tag: String)

/**
 * resId is a raw resource name resolved with getIdentifier at start, not a numeric id; volume is
 * used for both channels.
 */
data class MusicConfig(var enabled: Boolean, var volume: Number, var resId: String)

/**
 * LocationManager reads only interval from this record, as the watcher delay and as the fallback
 * polling interval.
 */
data class LocationConfigInternal(var priority: Number, var interval: Number, var minDistance: Number)

data class LocationServiceConfig(var interval: Number, var minDistance: Number)

data class LocationConfig(val priority: Number, val interval: Number, val minDistance: Number)

/** 页面脚本传入的定位配置 */
data class LocationConfigJSONObject(val priority: Number, val interval: Number, val minDistance: Number)

/**
 * Copied from an Android Location: degrees, metres, metres per second, degrees, metres, the
 * provider or unknown, and the fix time in epoch ms.
 */
data class LocationInfo(
	val latitude: Number,
	val longitude: Number,
	val altitude: Number,
	val speed: Number,
	val bearing: Number,
	val accuracy: Number,
	val provider: String,
	val timestamp: Number
)

/** canRequest: 仍可申请（或跳转设置开启）该权限 */
data class PermissionStatus(val granted: Boolean, val shouldShowRationale: Boolean, val canRequest: Boolean)

/**
 * results is a JSON object and granted is a single flag, handed to the requestPermissions
 * callback.
 */
data class PermissionRequestResult(val granted: Boolean, val results: UTSJSONObject)

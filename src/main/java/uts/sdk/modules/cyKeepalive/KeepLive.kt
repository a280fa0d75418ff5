/*
 * Acts as the single entry point of the keep-alive module, receiving the interface calls and
 * forwarding most of them to the notification, wake lock, music, permission, timer and location
 * managers, which all share the application context. Screen and network broadcast receivers and
 * the activity pause/resume hooks are set up at construction. They keep the flags on this object
 * current and pass each change to whichever callback has been stored. register and unregister are
 * guarded by isRunningFlag. register shows the notification, starts music and starts a foreground
 * service. unregister takes these down again, releases locks and cancels both timers.
 */
package uts.sdk.modules.cyKeepalive

import android.Manifest
import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.os.Build
import android.os.PowerManager
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts.compareTo
import io.dcloud.uts.console
import io.dcloud.uts.minus

/**
 * cy-Keepalive 主类
 * 实现保活服务的所有功能
 */
open class KeepLive : KeepLiveInterface {

	/**
	 * Application context, asserted non-null and shared by every sub-manager; because it is not an
	 * Activity, each activity start below adds FLAG_ACTIVITY_NEW_TASK.
	 */
	private val context: Context = UTSAndroid.getAppContext()!!
	/**
	 * Guards register and unregister, so a second register while running, or an unregister while
	 * stopped, returns at once and does nothing.
	 */
	private var isRunningFlag: Boolean = false
	/**
	 * Epoch milliseconds taken in register and reset to 0 in unregister; getLiveTime treats 0 as
	 * not running.
	 */
	private var startTime: Number = 0
	private var isScreenOn: Boolean = true
	private var isNetworkConnected: Boolean = false
	/**
	 * Remembers the last reported state, so consecutive pauses produce one
	 * backgroundCallback(true) and resumes are reported only after a pause.
	 */
	private var isInBackground: Boolean = false
	private var autoStartEnabled: Boolean = false
	private var crashRestartEnabled: Boolean = false

	// 子模块
	private val notificationManager: NotificationManager = NotificationManager(context)
	private val wakeLockManager: WakeLockManager = WakeLockManager(context)
	private val musicManager: MusicManager = MusicManager(context)
	private val permissionManager: PermissionManager = PermissionManager(context)
	private val timerManager: TimerManager = TimerManager(context)
	private val locationManager: LocationManager = LocationManager(context)

	// 广播接收器
	private lateinit var screenReceiver: ScreenBroadcastReceiver
	private lateinit var networkReceiver: NetworkBroadcastReceiver

	// 回调函数
	private var backgroundCallback: ((Boolean) -> Unit)? = null
	private var screenCallback: ((Boolean) -> Unit)? = null
	private var notificationClickCallback: ((String) -> Unit)? = null
	private var networkStatusCallback: ((Boolean) -> Unit)? = null
	private var notificationSettingCallback: ((Boolean) -> Unit)? = null

	/**
	 * Runs on construction and does not depend on register, so screen, network and background
	 * callbacks can fire while the keep-alive service is stopped.
	 */
	init {
		// 注册广播接收器
		registerReceivers()

		// 注册应用生命周期监听（用于检测前后台切换）
		registerActivityLifecycleCallbacks()

		// 通知点击时回调扩展数据
		notificationManager.onClick = fun(data: String) { notificationClickCallback?.invoke(data) }
	}

	/**
	 * 注册 Activity 生命周期回调
	 */
	private fun registerActivityLifecycleCallbacks() {
		// 使用 UTSAndroid 的生命周期监听
		UTSAndroid.onAppActivityPause(fun() {
			// Two pauses in a row, for example when switching between activities, send the
			// callback only once.
			if (!isInBackground) {
				isInBackground = true
				backgroundCallback?.invoke(true)
				console.log("cy-Keepalive: 应用进入后台")
			}
		})

		// On any resume, a pending notification-settings callback receives the current enabled
		// state and is then cleared, so each onOpenNotificationSetting call is answered at most
		// once. After that, the background flag flips back.
		UTSAndroid.onAppActivityResume(fun() {
			// 从通知设置页返回时回调一次通知开启状态
			notificationSettingCallback?.invoke(checkAppNotification())
			notificationSettingCallback = null
			if (isInBackground) {
				isInBackground = false
				backgroundCallback?.invoke(false)
				console.log("cy-Keepalive: 应用回到前台")
			}
		})
	}

	/**
	 * 注册广播接收器
	 */
	private fun registerReceivers() {
		// 锁屏广播
		screenReceiver = ScreenBroadcastReceiver(fun(isOn: Boolean) {
			onScreenChanged(isOn)
		})
		val screenFilter = IntentFilter()
		screenFilter.addAction(Intent.ACTION_SCREEN_ON)
		screenFilter.addAction(Intent.ACTION_SCREEN_OFF)
		// From API 33 the three-argument form with RECEIVER_NOT_EXPORTED is used, which keeps
		// other apps' broadcasts out while system broadcasts such as screen on/off still arrive.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			context.registerReceiver(screenReceiver, screenFilter, Context.RECEIVER_NOT_EXPORTED)
		} else {
			context.registerReceiver(screenReceiver, screenFilter)
		}

		// 网络广播
		networkReceiver = NetworkBroadcastReceiver(fun(isConnected: Boolean) {
			onNetworkChanged(isConnected)
		})
		val networkFilter = IntentFilter()
		networkFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION)
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			context.registerReceiver(networkReceiver, networkFilter, Context.RECEIVER_NOT_EXPORTED)
		} else {
			context.registerReceiver(networkReceiver, networkFilter)
		}

		// 初始化屏幕状态
		val powerManager = context.getSystemService(Context.POWER_SERVICE) as PowerManager
		// The screen receiver only reports changes, so the starting value is read from
		// PowerManager.isInteractive.
		isScreenOn = powerManager.isInteractive
	}

	/**
	 * 屏幕状态变化处理
	 */
	private fun onScreenChanged(isOn: Boolean) {
		isScreenOn = isOn
		screenCallback?.invoke(isOn)
	}

	/**
	 * 网络状态变化处理
	 */
	private fun onNetworkChanged(isConnected: Boolean) {
		// The flag is stored first, then LocationManager is told, then the user callback runs, so
		// the callback already sees the updated state.
		isNetworkConnected = isConnected

		// 通知 LocationManager 网络状态变化
		locationManager.setNetworkConnected(isConnected)

		networkStatusCallback?.invoke(isConnected)
		console.log("cy-Keepalive: 网络状态变化: " + (if (isConnected) "已连接" else "已断开"))
	}

	// MARK:保活信息设置

	override fun setTitle(title: String) {
		notificationManager.setTitle(title)
	}

	override fun setContent(content: String) {
		notificationManager.setContent(content)
	}

	override fun setSmallIcon(iconName: String) {
		notificationManager.setSmallIcon(iconName)
	}

	override fun setLargeIcon(iconName: String) {
		notificationManager.setLargeIcon(iconName)
	}

	override fun setChannelId(channelId: String) {
		notificationManager.setChannelId(channelId)
	}

	override fun setChannelName(channelName: String) {
		notificationManager.setChannelName(channelName)
	}

	override fun setChannelImportance(importance: Number) {
		notificationManager.setChannelImportance(importance)
	}

	override fun setLockscreenVisibility(visibility: Number) {
		notificationManager.setLockscreenVisibility(visibility)
	}

	override fun enableVibration(enable: Boolean) {
		notificationManager.enableVibration(enable)
	}

	override fun setNotifaicationSoundEnable(enable: Boolean) {
		notificationManager.setNotifaicationSoundEnable(enable)
	}

	override fun setNotifationId(id: Number) {
		notificationManager.setNotifationId(id)
	}

	override fun setNotifationMsgGroup(group: String) {
		notificationManager.setNotifationMsgGroup(group)
	}

	override fun setNotifationExterData(data: String) {
		notificationManager.setNotifationExterData(data)
	}

	override fun setAutoCancel(autoCancel: Boolean) {
		notificationManager.setAutoCancel(autoCancel)
	}

	override fun updateNotification() {
		notificationManager.update()
	}

	override fun cancelNotifation(id: Number) {
		notificationManager.cancel(id)
	}

	override fun cancelGroupNotifaon(group: String) {
		notificationManager.cancelGroup(group)
	}

	// MARK:保活服务开启和关闭

	override fun register() {
		// Makes register idempotent, so the notification, music and service are not started twice.
		if (isRunningFlag) {
			return
		}

		isRunningFlag = true
		startTime = System.currentTimeMillis()

		// 显示通知
		notificationManager.show()

		// 启动后台音乐
		musicManager.start()

		// 启动 KeepAlive 前台服务
		startKeepAliveForegroundService()

		console.log("cy-Keepalive: 保活服务已启动")
	}

	/**
	 * 启动 KeepAlive 前台服务作为保活看门狗
	 */
	private fun startKeepAliveForegroundService() {
		// Any exception is logged and swallowed, so register still leaves isRunningFlag true even
		// if the service failed to start.
		try {
			// 未授予 RECORD_AUDIO 权限时给出提示
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				// Runtime permissions exist from API 23. A missing RECORD_AUDIO permission only
				// produces a log warning, and the start goes ahead.
				if (context.checkSelfPermission(Manifest.permission.RECORD_AUDIO)
					!= android.content.pm.PackageManager.PERMISSION_GRANTED) {
					console.log("cy-Keepalive: ⚠️ 未获取 RECORD_AUDIO 权限，前台服务可能无法持续保持麦克风录音，请先调用 requestPermission('microphone')")
				}
			}

			// 将当前通知配置传递给前台服务
			val config = notificationManager.getConfig()
			// Hands over the notification fields set so far before the start intent is sent, so
			// setters called after register are not included here.
			setKeepAliveNotificationInfo(
				config.title,
				config.content,
				config.channelId,
				config.channelName,
				config.notificationId,
				config.smallIconName
			)

			// 通过 UTSAndroid.getJavaClass 取得服务类
			val intent = Intent(context, UTSAndroid.getJavaClass(LocationService()))
			// From API 26 a background start must use startForegroundService; older versions use a
			// plain startService.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				context.startForegroundService(intent)
			} else {
				context.startService(intent)
			}
			console.log("cy-Keepalive: KeepAlive FGS 已启动")
		} catch (e: Exception) {
			console.log("cy-Keepalive: 启动 FGS 失败: " + e.message)
		}
	}

	/**
	 * 停止 KeepAlive 前台服务
	 */
	private fun stopKeepAliveForegroundService() {
		try {
			// Builds the intent from the same class as the start path, so stopService targets the
			// same service.
			val intent = Intent(context, UTSAndroid.getJavaClass(LocationService()))
			context.stopService(intent)
			console.log("cy-Keepalive: KeepAlive FGS 已停止")
		} catch (e: Exception) {
			console.log("cy-Keepalive: 停止 FGS 失败: " + e.message)
		}
	}

	/**
	 * Tears down everything register started, plus wake locks and both timers, even when only some
	 * of them were ever used.
	 */
	override fun unregister() {
		if (!isRunningFlag) {
			return
		}

		isRunningFlag = false
		// Reset so getLiveTime returns 0 while stopped.
		startTime = 0

		// 隐藏通知
		notificationManager.hide()

		// 停止后台音乐
		musicManager.stop()

		// 释放锁
		wakeLockManager.cleanup()

		// 取消定时器
		timerManager.cancelSystemTimer()
		timerManager.cancelAlarmTimer()

		// 停止 KeepAlive 前台服务
		stopKeepAliveForegroundService()

		console.log("cy-Keepalive: 保活服务已停止")
	}

	/**
	 * Works whether or not the service is running: unregister returns early when stopped. In both
	 * cases register runs fresh and sets a new startTime, so live time restarts from 0.
	 */
	override fun restart() {
		unregister()
		register()
	}

	override fun isRunning(): Boolean {
		return isRunningFlag
	}

	// MARK:通知权限处理

	override fun checkAppNotification(): Boolean {
		return notificationManager.checkEnabled()
	}

	override fun goNotificationSetting() {
		notificationManager.openSettings()
	}

	override fun onOpenNotificationSetting(callback: (Boolean) -> Unit) {
		// The callback is not called here; the resume hook calls it once the user returns from the
		// settings page.
		notificationSettingCallback = callback
		// 跳转到设置页面
		notificationManager.openSettings()
	}

	// MARK:屏幕唤醒锁

	override fun setWakeLock(type: Number, tag: String) {
		wakeLockManager.setConfig(type, tag)
	}

	override fun acquire(timeout: Number) {
		wakeLockManager.acquire(timeout)
	}

	override fun releaseAcquire() {
		wakeLockManager.release()
	}

	// MARK:电池优化

	override fun isIgnoringBatteryOptimizations(): Boolean {
		return wakeLockManager.isIgnoringBatteryOptimizations()
	}

	override fun requestIgnoreBatteryOptimizations() {
		wakeLockManager.requestIgnoreBatteryOptimizations()
	}

	// MARK:后台音乐

	override fun setBackgroundMusicEnabled(enabled: Boolean) {
		musicManager.setEnabled(enabled)
	}

	override fun setMusicVol(vol: Number) {
		musicManager.setVolume(vol)
	}

	override fun setMusicId(musicId: String) {
		musicManager.setResId(musicId)
	}

	// MARK:推送回调
        //是否进入后台
	override fun onAddBackgroundCallback(callback: (Boolean) -> Unit) {
		backgroundCallback = callback
	}
        //判断手机是否息屏
	override fun onAddScreenListenerCallback(callback: (Boolean) -> Unit) {
		screenCallback = callback
	}
	        //监听前台服务通知点击事件
	override fun onAddNotificationClickListener(callback: (String) -> Unit) {
		notificationClickCallback = callback
	}

	// MARK:其他功能

	override fun setAutoStartEnable(enable: Boolean) {
		// The in-memory flag is set, and the value is also written to SharedPreferences with
		// apply, which saves it asynchronously.
		autoStartEnabled = enable
		// 保存到本地，进程重启后开机广播接收器仍能读取
		context.getSharedPreferences(AUTO_START_PREFS, Context.MODE_PRIVATE).edit().putBoolean(AUTO_START_KEY, enable).apply()
	}

	override fun doStartApplicationWithPackageName(packageName: String) {
		try {
			// Returns null when the package has no launch activity or is not visible, and in that
			// case nothing is started.
			val intent = context.getPackageManager().getLaunchIntentForPackage(packageName)
			if (intent != null) {
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
					context.startActivity(intent)
				}
			} catch (e: Exception) {
				console.log("cy-Keepalive: 启动应用失败: " + e.message)
			}
	}

	override fun hideRecentTask(hide: Boolean) {
		//是否隐藏最近任务
		try {
			val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
			// Passing false does nothing. Passing true finishes and removes every task of this app
			// returned by getAppTasks.
			if (hide) {
					// 获取任务列表
					val tasks = activityManager.getAppTasks()
					tasks?.forEach(fun(task){
					if (task != null) {
						task.finishAndRemoveTask()
						}
					});
				}
			} catch (e: Exception) {
				console.log("cy-Keepalive: 隐藏最近任务失败")
			}
	}

		
	override fun goAndroidSystemAppSetting() {
		permissionManager.openAppSettings()
	}

		    // 设置错误页签是否 UI 显示； 默认为 false ，不 UI 显示
	override fun setCrashRestartUIEnabled(enabled: Boolean) {
			//启动 crash 重启时是否显示错误页
			crashRestartEnabled = enabled

			// Only enabling has a side effect; disabling clears the flag, and an installed
			// CrashHandler stays in place.
			if (enabled) {
				// 设置全局异常处理器
				val currentHandler = Thread.getDefaultUncaughtExceptionHandler()
				// Repeated calls keep the existing CrashHandler. Any other handler is replaced,
				// and it is not kept for chaining.
				if (currentHandler == null || currentHandler !is CrashHandler) {
					Thread.setDefaultUncaughtExceptionHandler(CrashHandler(context))
				}
			}
		}

		// 获取 wifi 锁，防止休眠后网络断开
	override fun wifilock() {
		wakeLockManager.acquireWifi()
	}

		// 释放 wifi 锁
	override fun wifiunlock() {
		wakeLockManager.releaseWifi()
	}

		// 回到手机桌面,等同于按HOME键
	override fun toBackground() {
		try {
				val intent = Intent(Intent.ACTION_MAIN)
				intent.addCategory(Intent.CATEGORY_HOME)
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
				context.startActivity(intent)
			} catch (e: Exception) {
				console.log("cy-Keepalive: 返回后台失败")
			}
	}

		// 获取存活时间, 单位为毫秒
	override fun getLiveTime(): Number {
		// Example: with startTime 1000 and the current time 6000, the result is 5000 ms; after
		// unregister it is 0.
		if (startTime > 0) {
				return System.currentTimeMillis() - startTime
			}
			return 0
	}

		// 设置系统定时器, interval 为间隔时间， 单位为秒
	override fun onStartCSystemTimer(intervalSeconds: Number, callback: () -> Unit) {
		timerManager.startSystemTimer(intervalSeconds, callback)
	}

		// 停止系统定时器
	override fun cancelCSystemTimer() {
		timerManager.cancelSystemTimer()
	}

		// 停止所有定时器
	override fun clearAllCTimer() {
		timerManager.clearAll()
	}

		// 启动定时唤醒任务
	override fun startAleraTask(startTime: Number, interval: Number, callback: () -> Unit) {
		// The startTime parameter hides the field of the same name; it only goes to the timer and
		// leaves the live-time field untouched.
		timerManager.startAlarmTimer(startTime, interval, callback)
	}


	override fun cancleAleraTask() {
		timerManager.cancelAlarmTimer()
	}

		// 检查权限
	override fun checkPermission(permission: String): PermissionStatus {
		return permissionManager.check(permission)
	}

		// 请求权限
	override fun requestPermission(permission: String, callback: ((Boolean) -> Unit)?) {
		permissionManager.request(permission, callback)
	}

	// 检测多个权限（聚合）
	override fun hasPermissions(permissions: UTSArray<String>): UTSJSONObject {
			return permissionManager.has(permissions)
	}

	// 请求多个权限（聚合）
	override fun requestPermissions(permissions: UTSArray<String>, callback: ((PermissionRequestResult) -> Unit)?) {
		permissionManager.requestMultiple(permissions, callback)
	}

		// 打开权限设置页
	override fun openPermissionSettings() {
		permissionManager.openSettings()
	}

		// 打开电池优化页面
	override fun openBatteryOptimizationSettings() {
		wakeLockManager.openBatteryOptimizationSettings()
	}

		// 跳转应用详情
	override fun openAppSettings() {
		permissionManager.openAppSettings()
	}

		// 跳转位置信息设置
	override fun openLocationSettings() {
		permissionManager.openLocationSettings()
	}

		// 设置定位配置
	override fun setLocationConfig(config: LocationConfig) {
		locationManager.setConfig(config)
	}

	override fun startLocationUpdates(callback: (LocationInfo) -> Unit, errorCallback: ((String) -> Unit)?) {
		locationManager.startLocationUpdates(callback, errorCallback)
	}
		// 关闭地理定位
	override fun stopLocationUpdates() {
		locationManager.stopLocationUpdates()
	}

		// 获取最后一次定位位置
	override fun getLastKnownLocation(): LocationInfo? {
		   return locationManager.getLastKnownLocation()
	}

		// 是否开启定位
	override fun isLocationEnabled(): Boolean {
		return locationManager.isLocationEnabled()
	}
		// 请求定位权限
	override fun requestLocationPermission() {
		locationManager.requestLocationPermission()
	}

		// 监听网络状态变化
	override fun onNetworkStatusChange(callback: (Boolean) -> Unit) {
		networkStatusCallback = callback
	}

		// 设置调试日志开关
	override fun setDebugLogEnabled(enabled: Boolean) {
		// Fully qualified so that it calls the package-level function rather than this member of
		// the same name, which would recurse.
		uts.sdk.modules.cyKeepalive.setDebugLogEnabled(enabled)
		console.log("cy-Keepalive: 调试日志已" + (if (enabled) "开启" else "关闭"))
	}

		// 获取调试日志开关状态
	override fun isDebugLogEnabled(): Boolean {
		// Qualified for the same reason as the setter: an unqualified call would resolve to this
		// method itself.
		return uts.sdk.modules.cyKeepalive.isDebugLogEnabled()
	}

	// 设置定位轮询间隔（毫秒）
	override fun setLocationPollingInterval(intervalMs: Number) {
		locationManager.setPollingInterval(intervalMs)
	}

	// 获取当前定位轮询间隔（毫秒）
	override fun getLocationPollingInterval(): Number {
		return locationManager.getPollingInterval()
	}
}

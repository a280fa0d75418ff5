/*
 * Runs a foreground Android service that polls the system's cached last known locations on a
 * main-looper Handler and keeps the best fix it has seen. Each new fix is logged and written into
 * the ongoing notification. onCreate obtains the LocationManager, NotificationManager and Handler.
 * The first onStartCommand raises the foreground notification, sets isRunning and posts the poll
 * runnable. From then on, onLocationPolled reschedules the same runnable with postDelayed for as
 * long as isRunning and locationRunnable stay set. onDestroy removes pending callbacks and clears
 * the shared instance reference, which ends the loop.
 */
package uts.sdk.modules.cyKeepalive

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.content.res.Resources
import android.graphics.drawable.Icon
import android.location.Location
import android.location.LocationManager
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import io.dcloud.uts.compareTo
import io.dcloud.uts.minus
import io.dcloud.uts.plus
import io.dcloud.uts.toFixed
import io.dcloud.uts.toString
import io.dcloud.uts.console

/**
 * cy-Keepalive 定位前台服务
 *
 * 支持可配置的定位频率保活（默认2秒）
 * 支持自定义通知参数
 */
class LocationService : Service() {

	private var locationManager: LocationManager? = null
	private var handler: Handler? = null
	private var locationRunnable: Runnable? = null
	private var notificationManager: NotificationManager? = null
	/**
	 * Default only; startForegroundService overwrites it from the global notification settings
	 * before the first notification is posted.
	 */
	private var notificationId: Int = 10087
	private var channelId: String = "cy_keepalive_fgs"
	private var channelName: String = "后台保活"
	/**
	 * Set once the foreground notification is up. It stops repeated onStartCommand calls from
	 * posting a second runnable and doubling the poll rate, and onLocationPolled checks it before
	 * doing any work.
	 */
	private var isRunning: Boolean = false
	/**
	 * Kept across polls and across providers, and replaced only when isBetterLocation prefers the
	 * newer candidate, so the same cached fix can be seen on many polls.
	 */
	private var bestLocation: Location? = null
	private var updateCount: Number = 0  // 调试：更新计数
	/**
	 * Fix time in epoch milliseconds of the last reported location; a fix with the same or an
	 * earlier time is never reported again.
	 */
	private var lastLocationTime: Number = 0  // 上次位置时间戳
	private var lastCallbackTime: Number = 0  // 上次回调时间
	/**
	 * Floor between two reports, independent of the polling interval, so a poll interval below
	 * 1000 ms still reports at most once per second.
	 */
	private var minCallbackInterval: Number = 1000  // 最小回调间隔（毫秒）

	// 配置（默认2秒波频）
	private var config: LocationServiceConfig = LocationServiceConfig(
		2000,  // interval: 默认2秒
		0     // minDistance: 默认0米（允许原地不动也更新）
	)

	// ==================== 服务生命周期 ====================

	override fun onCreate() {
		super.onCreate()
		// The shared reference is set before the managers are fetched. If getSystemService throws,
		// the instance is still published while locationManager or handler stay null, and
		// startLocationUpdates and onLocationPolled then return early.
		locationServiceInstance = this
		try {
			locationManager = this.getSystemService(
				LOCATION_SERVICE
			) as LocationManager
			notificationManager = this.getSystemService(
				NOTIFICATION_SERVICE
			) as NotificationManager
			// Polling runs on the main looper, so every poll, reschedule and notification update
			// happens on the UI thread.
			handler = Handler(
				Looper.getMainLooper()
			)
			debugLog("cy-Keepalive: LocationService onCreate")
		} catch (e: Exception) {
			console.log("cy-Keepalive: LocationService onCreate error: " + e.message)
		}
	}

	/**
	 * A null intent is possible because the service returns START_STICKY below, so the system
	 * may restart it after killing it.
	 */
	override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
		debugLog("cy-Keepalive: LocationService onStartCommand")
		
		try {
			// 启动前台服务（仅首次）
			if (!isRunning) {
				startForegroundService()
				isRunning = true
				startLocationUpdates()
			}
		} catch (e: Exception) {
			console.log("cy-Keepalive: onStartCommand error: " + e.message)
		}
		
		return START_STICKY
	}

	override fun onBind(intent: Intent): IBinder? {
		return null
	}

	override fun onDestroy() {
		// Removing the callbacks and nulling locationRunnable makes the reschedule check at the
		// end of onLocationPolled fail, so no further poll is queued after destruction.
		stopLocationUpdates()
		this.isRunning = false
		locationServiceInstance = null  // 清除单例引用
		debugLog("cy-Keepalive: LocationService onDestroy")
		super.onDestroy()
	}

	// ==================== 公开方法 ====================
	/**
	 * 设置定位配置
	 */
	fun setConfig(interval: Number, minDistance: Number) {
		// Stored as given with no lower bound; setPollingInterval is the entry point that enforces
		// the 1000 ms floor.
		this.config.interval = interval
		this.config.minDistance = minDistance
	}
	/**
	 * 设置轮询间隔（毫秒）- 可在运行时动态调整
	 * 注意：下次轮询时生效
	 */
	fun setPollingInterval(requestedIntervalMs: Number) {
		var intervalMs = requestedIntervalMs
		// Example: a request of 500 ms is raised to 1000 ms, while 1500 ms is kept. The value is
		// read at each reschedule, so it applies after the poll that is already queued.
		if (intervalMs < 1000) {
			intervalMs = 1000  // 最小1秒
		}
		this.config.interval = intervalMs
		debugLog("cy-Keepalive: 轮询间隔已设置为 " + intervalMs.toString(10) + "ms")
	}
	/**
	 * 获取当前轮询间隔（毫秒）
	 */
	fun getPollingInterval(): Number {
		return this.config.interval
	}
	/**
	 * 获取当前最佳位置
	 */
	fun getBestLocation(): Location? {
		return this.bestLocation
	}
	/**
	 * 获取位置更新次数
	 */
	fun getUpdateCount(): Number {
		return this.updateCount
	}
	// ==================== 定位逻辑 ====================

	private fun startForegroundService() {
		debugLog("cy-Keepalive: 开始启动前台服务")
		
		try {
			// 0. 从全局配置获取通知参数
			this.channelId = getKeepAliveNotificationChannelId()
			this.channelName = getKeepAliveNotificationChannelName()
			this.notificationId = getKeepAliveNotificationIdValue().toInt()
			
			// 1. 创建通知渠道（Android 8.0+）
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				// IMPORTANCE_LOW keeps the persistent notification silent; re-creating a channel
				// with an existing id leaves the system's stored channel in place.
				val notificationChannel = NotificationChannel(this.channelId, this.channelName,
					NotificationManager.IMPORTANCE_LOW)
				// 设置渠道描述
				notificationChannel.setDescription("应用后台保活服务")
				// 关闭角标、灯光、震动和提示音
				notificationChannel.setShowBadge(false)
				notificationChannel.enableLights(false)
				notificationChannel.enableVibration(false)
				notificationChannel.setSound(null, null)
				
				this.notificationManager?.createNotificationChannel(notificationChannel)
			}
			
			// 2. 创建通知
			val notification = this.buildNotification(
				getKeepAliveNotificationTitle(),
				getKeepAliveNotificationContent()
			)
			
			debugLog("cy-Keepalive: 通知创建成功，准备启动前台服务")
			
			// 3. 启动前台服务
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
				// Android 14+ (API 34+)：mediaPlayback | mediaProjection | camera | microphone
				val foregroundServiceType = ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK or
					ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION or
					ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA or
					ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE
				this.startForeground(this.notificationId, notification, foregroundServiceType)
			} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
				// Android 10-13 (API 29-33)：microphone
				this.startForeground(this.notificationId, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE)
			} else {
				// Android 10 以下
				this.startForeground(this.notificationId, notification)
			}
			
			debugLog("cy-Keepalive: 前台服务已启动")
		} catch (e: Exception) {
			console.log("cy-Keepalive: startForegroundService error: " + e.message)
		}
	}

	/**
	 * Builds the ongoing notification used both at startup and by updateNotification. It resolves
	 * the small icon, picks the builder constructor by API level and attaches a tap action only
	 * when the package has a launch intent.
	 */
	private fun buildNotification(title: String, content: String): Notification {
		// 获取包名
		val packageName = this.getPackageName()

		// 创建Intent动作，跳转到应用
		val packageManager: PackageManager = this.getPackageManager()
		var launchIntent: Intent? = null
		try {
			// The launch intent is used only as a gate for attaching the tap action; when it is
			// null or the lookup throws, the notification has no content intent.
			launchIntent = packageManager.getLaunchIntentForPackage(packageName)
		} catch (e: Exception) {
			debugLog("cy-Keepalive: 获取启动Intent失败")
		}
		
		// FLAG_IMMUTABLE exists from API 23. Below that, only FLAG_UPDATE_CURRENT is used.
		val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE 
		else 
			PendingIntent.FLAG_UPDATE_CURRENT

		// 0. 解析小图标
		var iconResId: Int = this.getApplicationInfo().icon
		
		// Lookup order is drawable, then mipmap, then the application icon; getIdentifier returns
		// 0 when a name is not found. An empty name skips the lookup and keeps the application
		// icon.
		val smallIconName: String = getKeepAliveSmallIconName()
         if (smallIconName.length > 0) {
             try {
                 val res: Resources = this.getResources()
                 iconResId = res.getIdentifier(smallIconName, "drawable", packageName)
                 if (iconResId == 0) {
                     iconResId = res.getIdentifier(smallIconName, "mipmap", packageName)
                 }
                 if (iconResId == 0) {
                     iconResId = this.getApplicationInfo().icon
                }
             } catch (e: Exception) {
                 debugLog("cy-Keepalive: 解析 smallIcon 失败")
                 iconResId = this.getApplicationInfo().icon
             }
         }

		// 创建通知Builder
		val builder: Notification.Builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
			// From API 26 a notification must name a channel; channelId here is the value set in
			// startForegroundService.
			Notification.Builder(this, this.channelId)
		else
			Notification.Builder(this)
		
		// 基础设置
		 builder.setContentTitle(title)
		 builder.setContentText(content)
		 
		 // 处理小图标
		 if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				// Wraps the resolved id in an Icon bound to this package.
				builder.setSmallIcon(Icon.createWithResource(packageName, iconResId))
         } else {
             builder.setSmallIcon(iconResId)
         }
		 
		 if (launchIntent != null) {
		 	// The notification id is the request code, so with FLAG_UPDATE_CURRENT every rebuild
		 	// reuses the same PendingIntent. The tap goes through NotificationClickActivity, which
		 	// reports it and then opens the app.
		 	val pendingIntent = PendingIntent.getActivity(
				this,
				this.notificationId,
				Intent(this, NotificationClickActivity::class.java),
				flags
			)
		 	builder.setContentIntent(pendingIntent)
		 }
		 
		 // Ongoing and not auto-cancelled, so the user cannot swipe it away and a tap does not
		 // remove it while the service runs.
		 builder.setOngoing(true)
		 builder.setAutoCancel(false)
		
		 return builder.build()
	}

	/**
	 * Re-posting under the same notificationId replaces the visible notification rather than
	 * adding one. Example content: latitude 31.23041 and longitude 121.47370 from "gps" become
	 * "31.2304, 121.4737 [gps]".
	 */
	private fun updateNotification(latitude: Number, longitude: Number, provider: String) {
		if (this.notificationManager == null) return
		
		try {
			val built = this.buildNotification(
				getKeepAliveNotificationTitle(),
				latitude.toFixed(4) + ", " + longitude.toFixed(4) + " [" + provider + "]"
			)
			(this.notificationManager as NotificationManager).notify(this.notificationId, built)
		} catch (e: Exception) {
			debugLog("cy-Keepalive: 更新通知失败")
		}
	}

	/**
	 * When permission is missing, this returns without posting, but isRunning is already true. A
	 * later onStartCommand therefore does not try again, and the service stays in the foreground
	 * without polling.
	 */
	private fun startLocationUpdates() {
		if (this.locationManager == null || this.handler == null) return
		
		// 检查权限
		if (!this.checkLocationPermission()) {
			console.log("cy-Keepalive: 定位权限未授予")
			return
		}
		
		// 创建轮询 Runnable
		this.locationRunnable = LocationPollRunnable(this)
		
		// 开始轮询
		this.handler?.post(this.locationRunnable as Runnable)
		debugLog("cy-Keepalive: 定位轮询已启动")
	}

	private fun stopLocationUpdates() {
		if (this.handler != null && this.locationRunnable != null) {
			this.handler?.removeCallbacks(this.locationRunnable as Runnable)
		}
		this.locationRunnable = null
		debugLog("cy-Keepalive: 定位更新已停止, 共收到" + this.updateCount.toString(10) + "次更新")
	}

	/**
	 * Below API 23, permissions are granted at install time. Otherwise, either the fine or the
	 * coarse permission is enough.
	 */
	private fun checkLocationPermission(): Boolean {
		// 检查位置权限
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			return true
		}
		
		try {
			// 检查FINE_LOCATION权限
			val fineLocation = this.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
			// 检查COARSE_LOCATION权限
			val coarseLocation = this.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
			
			// 如果任一权限已授予，返回true
			return fineLocation == PackageManager.PERMISSION_GRANTED || coarseLocation == PackageManager.PERMISSION_GRANTED
		} catch (e: Exception) {
			// 权限检测异常，返回false
			return false
		}
	}

	/**
	 * Runs one poll in three independent try blocks: collect candidates, report the best one, then
	 * reschedule. A failure in the first two still lets the next poll be queued.
	 */
	fun onLocationPolled() {
		if (!this.isRunning) return
		if (this.locationManager == null) return
		
		// 开始调用
		debugLog("cy-Keepalive: 开始轮询位置, 当前更新次数=" + this.updateCount.toString(10))
		
		var providers: List<String>?
		var i: Int
		var p: String
		var location: Location?
		var lat: Double
		var lng: Double
		var acc: Float
		var ts: Long
		
		// 尝试从所有可用提供者获取位置
		try {
			// getProviders(true) lists only the providers that are currently enabled.
			providers = this.locationManager?.getProviders(true) // 只获取启用的提供者
			
			if (providers != null && providers.size > 0) {
				debugLog("cy-Keepalive: 可用定位提供者数量=" + providers.size.toString())
				
				i = 0
				while (i < providers.size) {
					p = providers[i]
					try {
						// getLastKnownLocation returns the provider's cached fix without starting
						// a request. A failure for one provider is caught inside the loop, so the
						// remaining providers are still checked.
						location = this.locationManager?.getLastKnownLocation(p)
						if (location != null) {
							lat = location.getLatitude()
							lng = location.getLongitude()
							acc = location.getAccuracy()
							ts = location.getTime()
							
							debugLog("cy-Keepalive: [" + p + "] 位置: lat=" + lat.toString() + ", lng=" + lng.toString() + ", acc=" + acc.toString() + ", time=" + ts.toString())
							
							// Every candidate is compared against the running best, which may come
							// from an earlier poll or another provider.
							if (this.isBetterLocation(location, this.bestLocation)) {
								debugLog("cy-Keepalive: [" + p + "] 是更好的位置，更新最佳位置")
								this.bestLocation = location
							} else {
								debugLog("cy-Keepalive: [" + p + "] 不是更好的位置，跳过")
							}
						} else {
							debugLog("cy-Keepalive: [" + p + "] 无位置数据")
						}
					} catch (e: Exception) {
						// 单个提供者异常，继续
						console.log("cy-Keepalive: [" + p + "] 获取位置异常: " + e.message)
					}
					i = i + 1
				}
			} else {
				debugLog("cy-Keepalive: 无可用定位提供者")
			}
		} catch (e: Exception) {
			console.log("cy-Keepalive: 获取位置失败: " + e.message)
		}
		
		// 回调最佳位置
		try {
			if (this.bestLocation != null) {
				val now: Number = System.currentTimeMillis()
				val posTime: Number = this.bestLocation!!.getTime()
				// Example: with lastLocationTime 10000 and lastCallbackTime 5000, a best fix
				// stamped 10000 is skipped because the cached fix has not changed. A fix stamped
				// 12000 polled at now = 6500 gives 1500 ms since the last report and is reported.
				val timeSinceLastCallback: Number = now - this.lastCallbackTime
				
				debugLog("cy-Keepalive: 最佳位置时间=" + posTime.toString() + ", 上次回调时间=" + this.lastLocationTime.toString(10) + ", 距上次回调=" + timeSinceLastCallback.toString(10) + "ms")
				
				// 回调条件：1) 位置时间大于上次 2) 距离上次回调不少于最小回调间隔
				if (posTime > this.lastLocationTime && timeSinceLastCallback >= this.minCallbackInterval) {
					// Both stamps and the counter move only when a report is made, so skipped
					// polls do not reset the interval.
					this.lastLocationTime = posTime
					this.lastCallbackTime = now
					this.updateCount = this.updateCount + 1
					
					// 准备位置数据
					val latitude: Double = this.bestLocation!!.getLatitude()
					val longitude: Double = this.bestLocation!!.getLongitude()
					// Altitude, speed and bearing default to 0.0 when the fix does not carry them.
					var altitude: Double = 0.0
					if (this.bestLocation!!.hasAltitude()) {
						altitude = this.bestLocation!!.getAltitude()
					}
					var speed: Number = 0.0
					if (this.bestLocation!!.hasSpeed()) {
						speed = this.bestLocation!!.getSpeed()
					}
					var bearing: Number = 0.0
					if (this.bestLocation!!.hasBearing()) {
						bearing = this.bestLocation!!.getBearing()
					}
					val accuracy: Float = this.bestLocation!!.getAccuracy()
					// A fix with no provider name is labelled "unknown" in the logs and the
					// notification.
					val provider: String = this.bestLocation!!.getProvider() ?: "unknown"
					val timestamp: Long = this.bestLocation!!.getTime()
					
					debugLog("cy-Keepalive: ==================== 定位更新 #" + this.updateCount.toString(10) + " ====================")
					debugLog("cy-Keepalive: 纬度: " + latitude.toString())
					debugLog("cy-Keepalive: 经度: " + longitude.toString())
					debugLog("cy-Keepalive: 海拔: " + altitude.toString() + " 米")
					debugLog("cy-Keepalive: 速度: " + speed.toString(10) + " 米/秒")
					debugLog("cy-Keepalive: 方向: " + bearing.toString(10) + " 度")
					debugLog("cy-Keepalive: 精度: " + accuracy.toString() + " 米")
					debugLog("cy-Keepalive: 提供者: " + provider)
					debugLog("cy-Keepalive: 时间戳: " + timestamp.toString())
					debugLog("cy-Keepalive: ========================================================")
					
					// 更新通知显示位置
					this.updateNotification(latitude, longitude, provider)
				} else {
					debugLog("cy-Keepalive: 位置未更新或回调间隔太短，跳过回调")
				}
			} else {
				debugLog("cy-Keepalive: 无最佳位置")
			}
		} catch (e: Exception) {
			// 处理异常，记录但不中断
			console.log("cy-Keepalive: 处理位置失败: " + e.message)
		}
		
		// 确保下一次轮询被调度
		try {
			// The interval is read here on every cycle, which is how setPollingInterval takes
			// effect. With the default 2000 ms, the runnable is queued 2000 ms after this poll
			// finishes its work.
			if (this.handler != null && this.locationRunnable != null && this.isRunning) {
				val delayMs: Long = this.config.interval.toLong()
				debugLog("cy-Keepalive: 下次轮询延迟 " + delayMs.toString() + "ms")
				this.handler?.postDelayed(this.locationRunnable as Runnable, delayMs)
			}
		} catch (e: Exception) {
			console.log("cy-Keepalive: 调度下一次轮询失败: " + e.message)
		}
	}

	/**
	 * Decides whether newLocation should replace the current best fix. A fix more than 30 s newer
	 * always wins, and one more than 30 s older always loses. Inside that window, the decision
	 * depends on rounded accuracy and on whether the new fix is newer at all.
	 */
	private fun isBetterLocation(newLocation: Location, currentBestLocation: Location?): Boolean {
		if (currentBestLocation == null) {
			return true
		}
		
		// 检查时间
		val timeDelta = newLocation.getTime() - currentBestLocation.getTime()
		val isSignificantlyNewer = timeDelta > 1000 * 30 // 30秒
		val isSignificantlyOlder = timeDelta < -1000 * 30
		val isNewer = timeDelta > 0
		
		if (isSignificantlyNewer) {
			return true
		} else if (isSignificantlyOlder) {
			return false
		}
		
		// 检查精度（无效精度按999米处理）
		val newAccuracy = if (newLocation.getAccuracy() <= 0) 999.0f else newLocation.getAccuracy()
		val currentAccuracy = if (currentBestLocation.getAccuracy() <= 0) 999.0f else currentBestLocation.getAccuracy()
		
		// Example: accuracies of 12.4 m and 12.0 m give a delta of 0.4, which rounds to 0, so
		// neither fix counts as more accurate. With 80 m against 20 m, the delta of 60 is
		// significantly less accurate, and a fix only 10 s newer is rejected.
		val roundedDelta: Int = Math.round(newAccuracy - currentAccuracy)
		
		val isLessAccurate: Boolean = roundedDelta > 0
		val isMoreAccurate: Boolean = roundedDelta < 0
		val isSignificantlyLessAccurate: Boolean = roundedDelta > 50
		
		// 精度是否更好
		if (isMoreAccurate) {
			return true
		}
		
		// 如果时间新且精度不差
		if (isNewer && !isLessAccurate) {
			return true
		}
		
		// 如果时间新且精度不是显著差
		if (isNewer && !isSignificantlyLessAccurate) {
			return true
		}
		
		// 如果时间差超过60秒，认为更好
		if (timeDelta > 1000 * 60) { // 60秒
			return true
		}
		
		return false
	}

}

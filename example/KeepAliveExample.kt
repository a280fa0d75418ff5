/*
 * Drives KeepLiveByJs through a single Robolectric test, calling it the way a page script would.
 * It first sets up the shadowed media, location, notification and permission services. It then
 * calls the module's entry points group by group and prints a numbered job line with what the
 * shadows recorded. Work the module posts to the main looper only runs when waitMs idles it.
 * Started activities and services are only queued until started() or nextStartedService pops them,
 * so calls must stay in order: register comes before the service is built from its intent.
 */
package uts.sdk.modules.cyKeepalive

import android.Manifest
import android.app.Activity
import android.app.ActivityManager
import android.app.AlarmManager
import android.app.Notification
import android.content.Context
import android.content.Intent
import android.location.Location
import android.media.MediaPlayer
import android.net.ConnectivityManager
import android.net.wifi.WifiManager
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSCallback
import io.dcloud.uts._uA
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowPowerManager
import java.util.concurrent.TimeUnit

/**
 * The example: plays the page script, which creates KeepLiveByJs and calls every job once, with
 * Robolectric as the Android host doing only Android's part. Run with: mvn -q -Pexample test
 */
@RunWith(RobolectricTestRunner::class)
class KeepAliveExample {
	/**
	 * The shadowed application; every system service and every queue of started activities and
	 * services checked below comes from it.
	 */
	private val app = RuntimeEnvironment.getApplication()

	/** A page-script callback that prints what the module hands it. */
	private fun js(label: String) = object : UTSCallback() {
		override fun invoke(vararg args: Any?): Any? {
			println("    -> $label: " + args.joinToString(", "))
			return null
		}
	}

	private fun job(line: String) = println("job $line")

	/**
	 * Advances the paused main looper by ms of fake time and runs what became due, so delayed
	 * posts such as watcher checks, timer ticks and broadcast deliveries run inside the test.
	 */
	private fun waitMs(ms: Long) = ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS)

	/**
	 * Pops the next started activity and names it by component class, or by action for implicit
	 * intents such as settings pages, and gives null when none was started. Each call consumes one
	 * entry, so a bare call also discards a launch.
	 */
	private fun started() = shadowOf(app).nextStartedActivity?.let { it.component?.className ?: it.action }

	@Test
	fun run() {
		// Android's part: the media framework decodes the track; location is on with a GPS fix.
		var player: MediaPlayer? = null
		// Every media source reports a 1000 ms duration with no preparation delay, so
		// MediaPlayer.create can succeed in the shadow.
		ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(1000, 0) }
		// Captures the player the module creates so job 8 and the last line can read its state.
		ShadowMediaPlayer.setCreateListener { created, _ -> player = created }
		val location = shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as android.location.LocationManager)
		location.setLocationEnabled(true)
		location.setProviderEnabled("gps", true)
		// A GPS fix stamped now, which LocationManager.getLastKnownLocation returns from the
		// enabled providers when the service has no best location.
		location.setLastKnownLocation("gps", Location("gps").apply {
			latitude = 31.234567; longitude = 121.473701; accuracy = 12f; time = System.currentTimeMillis()
		})
		// LocationManager accepts fine or coarse permission, so granting fine is enough for its
		// checks.
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
		val notifications = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as android.app.NotificationManager)

		// The page script, on a page the runtime shows
		UTSAndroid.getUniActivity()
		// The page is a resumed activity; later pause().resume() cycles make it leave and come
		// back after settings or permission screens are opened.
		val page = Robolectric.buildActivity(Activity::class.java).setup()
		val keepLive = KeepLiveByJs()

		keepLive.setDebugLogEnabledByJs(false)
		job("23 debug log on: " + keepLive.isDebugLogEnabledByJs())
		keepLive.onAddBackgroundCallbackByJs(js("in background"))
		keepLive.onAddScreenListenerCallbackByJs(js("screen on"))
		keepLive.onNetworkStatusChangeByJs(js("network connected"))
		keepLive.onAddNotificationClickListenerByJs(js("notification tapped with"))

		keepLive.setTitleByJs("Deliveries")
		keepLive.setContentByJs("Tracking your courier")
		keepLive.setChannelIdByJs("delivery")
		keepLive.setChannelNameByJs("Delivery")
		keepLive.setNotifationIdByJs(7)
		keepLive.setNotifationExterDataByJs("order=42")
		keepLive.setBackgroundMusicEnabledByJs(true)
		keepLive.setMusicIdByJs("music")
		keepLive.setMusicVolByJs(0.2)
		// register queues a start intent for the service; peekNextStartedService reads it without
		// removing it, so buildService can still take it.
		keepLive.registerByJs()
		job("1 register: running " + keepLive.isRunningByJs() + ", notification #7 '" +
			notifications.getNotification(7).extras.getString(Notification.EXTRA_TITLE) + "', service intent " +
			shadowOf(app).peekNextStartedService().component!!.shortClassName)
		// LocationManager.startLocationUpdates only checks that location is on and permitted, both
		// prepared above; its watcher stays silent until the service's update count changes.
		keepLive.startLocationUpdatesByJs(js("location"), js("location error"))
		job("8 music: playing " + player!!.isPlaying + ", looping " + player!!.isLooping + ", volume " + shadowOf(player).leftVolume)

		// Android creates the service from the intent register sent
		val service = Robolectric.buildService(LocationService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1).get()
		waitMs(1000)
		job("2 service: foreground #" + shadowOf(service).lastForegroundNotificationId + " type " + service.foregroundServiceType +
			", text '" + notifications.getNotification(7).extras.getString(Notification.EXTRA_TEXT) + "'")

		// Priority 0, 3000 ms interval, 0 minimum distance; LocationManager stores these and
		// forwards interval and distance to the service instance when there is one.
		keepLive.setLocationConfigByJs(LocationConfigJSONObject(0, 3000, 0))
		// getLocationPollingInterval reads the interval back from the service and only falls back
		// to the 3000 ms config interval when no service instance exists.
		keepLive.setLocationPollingIntervalByJs(2000)
		job("22 location: enabled " + keepLive.isLocationEnabledByJs() + ", interval " + keepLive.getLocationPollingIntervalByJs() +
			" ms, last known " + keepLive.getLastKnownLocationByJs())
		keepLive.requestLocationPermissionByJs()
		keepLive.stopLocationUpdatesByJs()

		keepLive.setNotifationMsgGroupByJs("news")
		keepLive.setNotifationIdByJs(21)
		keepLive.setAutoCancelByJs(true)
		keepLive.updateNotificationByJs()
		job("3 notification: posted ids " + notifications.activeNotifications.map { it.id }.sorted())
		job("4 notification #21 tapped:")
		// The content intent broadcasts the click action carrying extra data order=42 to
		// NotificationManager's receiver; waitMs lets the broadcast be delivered.
		notifications.getNotification(21).contentIntent.send()
		waitMs(10)
		job("4 service notification #7 tapped:")
		// Sending an activity PendingIntent is only recorded, so the started activity is popped
		// and created by hand, which runs its onCreate.
		notifications.getNotification(7).contentIntent.send()
		val tap = shadowOf(app).nextStartedActivity
		Robolectric.buildActivity(Class.forName(tap.component!!.className).asSubclass(Activity::class.java), tap).create()
		waitMs(10)
		job("4 then opened " + started())
		// Cancels every active notification whose group is news, which is #21, and then #7 by id.
		keepLive.cancelGroupNotifaonByJs("news")
		keepLive.cancelNotifationByJs(7)
		job("3 after cancelling group 'news' and #7: ids " + notifications.activeNotifications.map { it.id }.sorted())

		job("5 notifications enabled " + keepLive.checkAppNotificationByJs() + ", opening their settings:")
		keepLive.onOpenNotificationSettingByJs(js("notifications enabled on return"))
		started()
		page.pause().resume()

		keepLive.setWakeLockByJs(1, "delivery")
		keepLive.acquireByJs(60_000)
		val wakeLock = ShadowPowerManager.getLatestWakeLock()
		job("6 wake lock '" + shadowOf(wakeLock).tag + "' held " + wakeLock.isHeld)
		keepLive.releaseAcquireByJs()

		job("7 ignoring battery optimisations " + keepLive.isIgnoringBatteryOptimizationsByJs())
		keepLive.requestIgnoreBatteryOptimizationsByJs()
		job("7 request opened " + started())
		keepLive.openBatteryOptimizationSettingsByJs()
		job("7 settings opened " + started())

		job("9 page goes to the background and back:")
		page.pause().resume()

		job("10 screen off and on:")
		app.sendBroadcast(Intent(Intent.ACTION_SCREEN_OFF))
		app.sendBroadcast(Intent(Intent.ACTION_SCREEN_ON))
		waitMs(10)

		job("11 connectivity changes:")
		app.sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))
		waitMs(10)

		// BootBroadcastReceiver opens the launch activity on a boot broadcast only when the
		// autoStartEnabled preference is true.
		keepLive.setAutoStartEnableByJs(true)
		app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
		waitMs(10)
		job("12 auto-start on, boot opened " + started())

		keepLive.doStartApplicationWithPackageNameByJs(app.packageName)
		job("13 start app by package opened " + started())

		keepLive.hideRecentTaskByJs(true)
		job("14 hidden from recents, app tasks left " + (app.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager).appTasks.size)

		// The default handler is saved before setCrashRestartUIEnabled installs one and restored
		// right after that handler is invoked directly, so the rest of the run keeps the old
		// handler.
		val previous = Thread.getDefaultUncaughtExceptionHandler()
		keepLive.setCrashRestartUIEnabledByJs(true)
		Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread.currentThread(), IllegalStateException("example crash"))
		Thread.setDefaultUncaughtExceptionHandler(previous)
		job("15 crash restart opened " + started())

		keepLive.wifilockByJs()
		val wifi = shadowOf(app.getSystemService(Context.WIFI_SERVICE) as WifiManager)
		job("16 wifi locks held " + wifi.activeLockCount)
		keepLive.wifiunlockByJs()

		keepLive.toBackgroundByJs()
		job("17 to background opened " + started())

		job("18 system timer every 1 s, for 2 s:")
		// Ticks are posted on the main looper, so idling 2000 ms of fake time runs the ticks that
		// fall due at 1 s intervals in that window.
		keepLive.onStartCSystemTimerByJs(1, js("tick"))
		waitMs(2000)
		keepLive.cancelCSystemTimerByJs()

		// First due 60 s from now, then every 900 000 ms. The shadow AlarmManager only records the
		// alarm, so its PendingIntent is sent by hand to fire the alarm broadcast.
		keepLive.startAleraTaskByJs(System.currentTimeMillis() + 60_000, 900_000, js("alarm"))
		val alarm = shadowOf(app.getSystemService(Context.ALARM_SERVICE) as AlarmManager).peekNextScheduledAlarm()!!
		job("19 alarm at +60 s every " + alarm.interval + " ms, fired:")
		alarm.operation!!.send()
		waitMs(10)
		keepLive.cancleAleraTaskByJs()
		keepLive.clearAllCTimerByJs()

		job("20 camera " + keepLive.checkPermissionByJs("camera") + ", several " + keepLive.hasPermissionsByJs(_uA("camera", "notification")))
		keepLive.requestPermissionByJs("camera", js("camera granted"))
		shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
		page.pause().resume()
		keepLive.requestPermissionsByJs(_uA("camera", "microphone"), js("request result"))
		page.pause().resume()

		// Each opener is called and its launch popped right away, so the printed list pairs every
		// call with what it opened.
		val pages = listOf(keepLive::goAndroidSystemAppSettingByJs, keepLive::openAppSettingsByJs,
			keepLive::openPermissionSettingsByJs, keepLive::openLocationSettingsByJs)
		job("21 settings opened " + pages.map { open -> open(); started() })

		// Music playing prints false also when no player was created; nextStoppedService pops the
		// stop request for the service.
		keepLive.restartByJs()
		keepLive.unregisterByJs()
		job("1 restart and unregister: running " + keepLive.isRunningByJs() + ", live time " + keepLive.getLiveTimeByJs() +
			", music playing " + (player?.isPlaying == true) + ", service stopped " + shadowOf(app).nextStoppedService.component!!.shortClassName)
	}
}

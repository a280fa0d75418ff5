/*
 * Tests timers and locks in KeepLiveByJs: a repeating timer run on the main looper, an alarm task
 * scheduled with AlarmManager, the wake lock, the Wi-Fi lock and battery-optimisation checks and
 * screens. Time passes only when the main looper is idled for a given span, so tick counts follow
 * exactly from the seconds idled. Alarms are checked on the AlarmManager shadow, and their
 * PendingIntent is sent by hand to imitate firing.
 */
package uts.sdk.modules.cyKeepalive

import android.app.AlarmManager
import android.content.Context
import android.net.Uri
import android.net.wifi.WifiManager
import android.os.PowerManager
import android.provider.Settings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowPowerManager
import java.util.concurrent.TimeUnit

/** Jobs 6, 7, 16, 18 and 19: wake lock, battery optimisation, Wi-Fi lock, system timer, alarm task. */
@RunWith(RobolectricTestRunner::class)
class TimersAndLocksTest {
	/**
	 * A getter so each read shadows the current test's AlarmManager.
	 */
	private val alarms get() = shadowOf(app.getSystemService(Context.ALARM_SERVICE) as AlarmManager)

	/**
	 * Runs main-looper work that falls due within n seconds, which is what makes timers tick.
	 */
	private fun seconds(n: Long) = ShadowLooper.idleMainLooper(n, TimeUnit.SECONDS)

	@Test
	fun systemTimerTicksEveryIntervalUntilCancelled() {
		val keepLive = KeepLiveByJs()
		val tick = Recorder()
		keepLive.onStartCSystemTimerByJs(2, tick)
		seconds(1)
		assertEquals(0, tick.calls.size)
		seconds(1)
		assertEquals(1, tick.calls.size)
		seconds(2)
		assertEquals(2, tick.calls.size)
		keepLive.cancelCSystemTimerByJs()
		seconds(4)
		assertEquals(2, tick.calls.size)
	}

	@Test
	fun alarmTaskIsScheduledFiresAndCancels() {
		val keepLive = KeepLiveByJs()
		val task = Recorder()
		val start = System.currentTimeMillis() + 60_000
		keepLive.startAleraTaskByJs(start, 300_000, task)
		// The alarm is repeating RTC_WAKEUP, with the given start time and the 300000 ms interval.
		val alarm = alarms.peekNextScheduledAlarm()!!
		assertEquals(AlarmManager.RTC_WAKEUP, alarm.type)
		assertEquals(start, alarm.triggerAtTime)
		assertEquals(300_000L, alarm.interval)
		alarm.operation!!.send()
		idle()
		assertEquals(1, task.calls.size)

		keepLive.cancleAleraTaskByJs()
		assertNull(alarms.peekNextScheduledAlarm())
		// The recorder stays at one, so after cancelling, even a firing of the old PendingIntent
		// no longer reaches the task.
		alarm.operation!!.send()
		idle()
		assertEquals(1, task.calls.size)
	}

	@Test
	fun clearAllStopsBothTimers() {
		val keepLive = KeepLiveByJs()
		val tick = Recorder()
		keepLive.onStartCSystemTimerByJs(1, tick)
		keepLive.startAleraTaskByJs(System.currentTimeMillis(), 60_000, tick)
		keepLive.clearAllCTimerByJs()
		// At a 1 s interval three ticks would have come in 3 s; none did, and the alarm is gone
		// too.
		seconds(3)
		assertEquals(0, tick.calls.size)
		assertNull(alarms.peekNextScheduledAlarm())
	}

	@Test
	fun wakeLockHasTheConfiguredTagUntilReleasedOrTimedOut() {
		val keepLive = KeepLiveByJs()
		keepLive.setWakeLockByJs(PowerManager.PARTIAL_WAKE_LOCK, "guard")
		// A timeout of 0 keeps the lock held until it is released.
		keepLive.acquireByJs(0)
		val lock = ShadowPowerManager.getLatestWakeLock()
		assertEquals("guard", shadowOf(lock).tag)
		assertTrue(lock.isHeld)
		keepLive.releaseAcquireByJs()
		assertFalse(lock.isHeld)

		keepLive.acquireByJs(5000)
		val timed = ShadowPowerManager.getLatestWakeLock()
		assertTrue(timed.isHeld)
		// A lock taken for 5000 ms is released on its own once 6 s of looper time pass.
		seconds(6)
		assertFalse(timed.isHeld)
	}

	@Test
	fun wifiLockIsHeldBetweenLockAndUnlock() {
		val keepLive = KeepLiveByJs()
		val wifi = shadowOf(app.getSystemService(Context.WIFI_SERVICE) as WifiManager)
		keepLive.wifilockByJs()
		// Locking twice still leaves one active lock, and one unlock releases it.
		keepLive.wifilockByJs()
		assertEquals(1, wifi.activeLockCount)
		keepLive.wifiunlockByJs()
		assertEquals(0, wifi.activeLockCount)
	}

	@Test
	fun batteryOptimisationFollowsTheSystemAndOpensItsScreens() {
		val keepLive = KeepLiveByJs()
		val power = shadowOf(app.getSystemService(Context.POWER_SERVICE) as PowerManager)
		// The result follows the system's current answer for this package, both false and true.
		power.setIgnoringBatteryOptimizations(app.packageName, false)
		assertFalse(keepLive.isIgnoringBatteryOptimizationsByJs())
		power.setIgnoringBatteryOptimizations(app.packageName, true)
		assertTrue(keepLive.isIgnoringBatteryOptimizationsByJs())

		// Opens the request screen for this package, then the general battery-optimisation
		// settings screen.
		keepLive.requestIgnoreBatteryOptimizationsByJs()
		val request = shadowOf(app).nextStartedActivity
		assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, request.action)
		assertEquals(Uri.parse("package:" + app.packageName), request.data)
		keepLive.openBatteryOptimizationSettingsByJs()
		assertEquals(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS, shadowOf(app).nextStartedActivity.action)
	}
}

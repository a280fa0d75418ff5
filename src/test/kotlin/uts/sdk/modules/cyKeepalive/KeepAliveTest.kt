/*
 * Drives KeepLiveByJs through its script-facing methods and checks the Android results through
 * Robolectric shadows: the posted notification, the LocationService that is started and stopped,
 * the MediaPlayer used for background music, wake and Wi-Fi locks, alarms, timers and printed
 * output. The @Before hook makes every track decodable and records each MediaPlayer as it is
 * created, so tests can inspect players the module never hands out. The @After hook clears the
 * top-level service instance and the debug switch so one test cannot leak into the next. Service
 * tests follow a fixed order: register, build the service from the intent that registration sent
 * with startSentService, then idle the main looper so the service's first poll runs.
 */
package uts.sdk.modules.cyKeepalive

import android.Manifest
import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.media.MediaPlayer
import android.net.wifi.WifiManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowPowerManager
import org.robolectric.shadows.ShadowSystemClock
import java.time.Duration
import java.util.concurrent.TimeUnit

/** Jobs 1, 2, 8 and 23: keep-alive on/off, the foreground service, background music, debug log. */
@RunWith(RobolectricTestRunner::class)
class KeepAliveTest {
	/**
	 * Filled only by the create listener, in creation order, so players[0] is the first player any
	 * call made in the current test.
	 */
	private val players = ArrayList<MediaPlayer>()
	/**
	 * A getter rather than a stored value, so each read asks the current test's application for
	 * the manager.
	 */
	private val nm get() = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

	@Before
	fun decodeMedia() {
		// Android's part: the media framework reads the track.
		ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(1000, 0) }
		// Every player created during a test is appended here, so players.single() fails if
		// registration makes no player or more than one.
		ShadowMediaPlayer.setCreateListener { player, _ -> players.add(player) }
	}

	@After
	fun reset() {
		// The instance is top-level state that outlives a test; without clearing it the next test
		// could see this test's service.
		locationServiceInstance = null
		// The debug switch is global as well, so it is turned off to keep later tests from
		// printing debug lines.
		setDebugLogEnabled(false)
	}

	/**
	 * Only provider, accuracy and time vary, since those are what the best-fix checks compare; the
	 * fixed coordinates show up as "31.2346, 121.4737" once rounded to four decimals.
	 */
	private fun fix(provider: String, accuracy: Float, time: Long) = Location(provider).apply {
		latitude = 31.234567
		longitude = 121.473701
		this.accuracy = accuracy
		this.time = time
	}

	@Test
	fun registerStartsEverythingAndUnregisterUndoesIt() {
		val keepLive = KeepLiveByJs()
		keepLive.setTitleByJs("Guarding")
		keepLive.setMusicVolByJs(0.5)
		keepLive.registerByJs()

		// No id was set, so the notification is looked up under 6234542, the same id the tap and
		// icon tests read.
		assertEquals("Guarding", shadowOf(nm).getNotification(6234542).extras.getString(Notification.EXTRA_TITLE))
		assertEquals(LocationService::class.java.name, shadowOf(app).peekNextStartedService().component!!.className)
		// single() also proves that registration created exactly one player.
		val player = players.single()
		assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(player).state)
		assertTrue(player.isLooping)
		// The volume passed as the Double 0.5 reaches the player as the Float 0.5f.
		assertEquals(0.5f, shadowOf(player).leftVolume)
		assertTrue(keepLive.isRunningByJs())
		// Live time is counted in milliseconds from registration, so after a 20 ms sleep it must
		// be at least 20.
		Thread.sleep(20)
		assertTrue(keepLive.getLiveTimeByJs().toLong() >= 20)

		// A wake lock, a Wi-Fi lock, a 1 s timer and an alarm are all set up here so the checks
		// below can prove that unregisterByJs undoes each of them.
		keepLive.acquireByJs(0)
		keepLive.wifilockByJs()
		val tick = Recorder()
		keepLive.onStartCSystemTimerByJs(1, tick)
		keepLive.startAleraTaskByJs(System.currentTimeMillis(), 60_000, tick)

		keepLive.unregisterByJs()
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld)
		assertEquals(0, shadowOf(app.getSystemService(Context.WIFI_SERVICE) as WifiManager).activeLockCount)
		assertNull(shadowOf(app.getSystemService(Context.ALARM_SERVICE) as AlarmManager).peekNextScheduledAlarm())
		// With a 1 s interval the timer would have ticked twice in these 2 s, so an empty recorder
		// shows it was cancelled.
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS)
		assertTrue(tick.calls.isEmpty())
		assertNull(shadowOf(nm).getNotification(6234542))
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).state)
		assertEquals(LocationService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
		assertFalse(keepLive.isRunningByJs())
		// After unregistering, live time goes back to 0 instead of keeping the last count.
		assertEquals(0, keepLive.getLiveTimeByJs())
	}

	@Test
	fun restartStartsAgainAndRegisterTwiceStartsOnce() {
		val keepLive = KeepLiveByJs()
		keepLive.registerByJs()
		keepLive.registerByJs()
		keepLive.restartByJs()
		assertTrue(keepLive.isRunningByJs())
		assertEquals(2, players.size)
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(players[0]).state)
		assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(players[1]).state)
	}

	@Test
	fun musicFollowsItsSettings() {
		val keepLive = KeepLiveByJs()
		// With music off, registration creates no player at all.
		keepLive.setBackgroundMusicEnabledByJs(false)
		keepLive.registerByJs()
		assertTrue(players.isEmpty())
		keepLive.unregisterByJs()

		keepLive.setBackgroundMusicEnabledByJs(true)
		keepLive.setMusicIdByJs("no_such_track")
		// An unknown track name is printed with the name in it, and no player is created for it.
		assertTrue(printed { keepLive.registerByJs() }.contains("no_such_track"))
		assertTrue(players.isEmpty())
	}

	@Test
	fun serviceGoesForegroundWithConfiguredNotificationAndShowsBestFix() {
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
		val locationManager = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
		shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
		shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix("gps", 20f, System.currentTimeMillis()))
		val keepLive = KeepLiveByJs()
		keepLive.setTitleByJs("Guarding")
		keepLive.setChannelIdByJs("guard")
		// The id is passed as the Double 7.0 and is expected as the Int 7 on the foreground
		// notification.
		keepLive.setNotifationIdByJs(7.0)
		keepLive.registerByJs()

		val service = startSentService()
		// Once created, the service is what getLocationServiceInstance returns.
		assertSame(service, getLocationServiceInstance())
		val shadow = shadowOf(service)
		assertEquals(7, shadow.lastForegroundNotificationId)
		assertEquals(226, service.foregroundServiceType)
		assertEquals("guard", shadow.lastForegroundNotification.channelId)
		assertEquals("Guarding", shadow.lastForegroundNotification.extras.getString(Notification.EXTRA_TITLE))
		// Idling runs the first poll, which rewrites the notification text as latitude and
		// longitude to four decimals plus the provider in brackets: 31.234567 becomes 31.2346 and
		// 121.473701 becomes 121.4737.
		idle()
		assertEquals("31.2346, 121.4737 [gps]", shadowOf(nm).getNotification(7).extras.getString(Notification.EXTRA_TEXT))
		assertEquals(1, service.getUpdateCount())
	}

	@Test
	fun serviceKeepsTheBetterFix() {
		// Coarse permission alone is enough for the service to poll.
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION)
		val locationManager = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
		val shadowManager = shadowOf(locationManager)
		shadowManager.setProviderEnabled(LocationManager.GPS_PROVIDER, true)
		val now = System.currentTimeMillis()
		shadowManager.setLastKnownLocation(LocationManager.GPS_PROVIDER, fix("gps", 80f, now))
		KeepLiveByJs().registerByJs()
		val service = startSentService()
		idle()
		assertEquals(80f, service.getBestLocation()!!.accuracy)

		shadowManager.setLastKnownLocation(LocationManager.GPS_PROVIDER, fix("gps", 10f, now - 31_000))
		// Advancing the clock by 2 s makes another poll due before the looper is idled.
		ShadowSystemClock.advanceBy(Duration.ofSeconds(2))
		idle()
		assertEquals(80f, service.getBestLocation()!!.accuracy)

		shadowManager.setLastKnownLocation(LocationManager.GPS_PROVIDER, fix("gps", 10f, now - 1000))
		ShadowSystemClock.advanceBy(Duration.ofSeconds(2))
		idle()
		assertEquals(10f, service.getBestLocation()!!.accuracy)
	}

	@Test
	fun debugLinesAppearOnlyWhileSwitchedOn() {
		val keepLive = KeepLiveByJs()
		// Each call builds a fresh service, so its onCreate runs again and prints only if the
		// switch is on at that moment.
		val create = { Robolectric.buildService(LocationService::class.java).create() }
		assertFalse(keepLive.isDebugLogEnabledByJs())
		assertFalse(printed { create() }.contains("LocationService onCreate"))
		keepLive.setDebugLogEnabledByJs(true)
		assertTrue(keepLive.isDebugLogEnabledByJs())
		assertTrue(printed { create() }.contains("LocationService onCreate"))
	}
}

/*
 * Tests location delivery through the foreground service: @Before turns location and GPS on, each
 * fix is injected as the system's last known GPS location, and the service is built from the
 * intent that registerByJs sent. A fix reaches the page only when the main looper is idled, which
 * runs the service's poll. The tests cover the update callback and its stop, the error callback,
 * how the polling interval is limited, which source getLastKnownLocationByJs prefers, and the
 * permission request.
 */
package uts.sdk.modules.cyKeepalive

import android.Manifest
import android.content.Context
import android.location.Location
import android.location.LocationManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

/** Job 22: location through the foreground service. */
@RunWith(RobolectricTestRunner::class)
class LocationTest {
	/**
	 * Re-read on each use so it always shadows the current test's LocationManager.
	 */
	private val system get() = shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as LocationManager)

	@Before
	fun enableGps() {
		system.setLocationEnabled(true)
		system.setProviderEnabled(LocationManager.GPS_PROVIDER, true)
	}

	@After
	fun reset() {
		// Clears the top-level service instance so getLastKnownLocationByJs in a later test cannot
		// read this test's service.
		locationServiceInstance = null
	}

	/**
	 * Latitude tells the fixes apart, and time tells a new fix from one already delivered.
	 */
	private fun setFix(latitude: Double, time: Long) {
		system.setLastKnownLocation(LocationManager.GPS_PROVIDER, Location("gps").apply {
			this.latitude = latitude
			longitude = 121.5
			accuracy = 10f
			this.time = time
		})
	}

	private fun runningKeepLive(): KeepLiveByJs {
		val keepLive = KeepLiveByJs()
		keepLive.registerByJs()
		startSentService()
		return keepLive
	}

	/**
	 * Runs main-looper work due within the next two seconds; the tests rely on this to trigger a
	 * poll.
	 */
	private fun pollAgain() = ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS)

	@Test
	fun updatesDeliverEachNewFixOnceUntilStopped() {
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
		val now = System.currentTimeMillis()
		setFix(31.0, now)
		val keepLive = KeepLiveByJs()
		keepLive.registerByJs()
		val updates = Recorder()
		// Updates are requested before the service exists, and the fixes still reach the recorder
		// once the service starts and polls.
		keepLive.startLocationUpdatesByJs(updates, null)
		startSentService()
		pollAgain()
		assertEquals(1, updates.calls.size)
		val first = updates.values[0] as LocationInfo
		assertEquals(31.0, first.latitude)
		assertEquals("gps", first.provider)
		// The timestamp passed on is the fix's own time, not the time it was delivered.
		assertEquals(now, first.timestamp)

		// The next fix is 5 s newer and comes after more than a second of wall-clock time; it is
		// delivered as a second, separate call.
		Thread.sleep(1100)
		setFix(32.0, now + 5000)
		pollAgain()
		assertEquals(listOf(31.0, 32.0), updates.values.map { (it as LocationInfo).latitude })

		keepLive.stopLocationUpdatesByJs()
		Thread.sleep(1100)
		setFix(33.0, now + 10000)
		pollAgain()
		// Still two calls: after stopLocationUpdatesByJs the 33.0 fix is not delivered, even
		// though the service keeps running.
		assertEquals(2, updates.calls.size)
	}

	@Test
	fun errorCallbackWhenNotPermittedOrLocationOff() {
		val keepLive = KeepLiveByJs()
		val updates = Recorder()
		val errors = Recorder()
		keepLive.startLocationUpdatesByJs(updates, errors)
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION)
		system.setLocationEnabled(false)
		assertFalse(keepLive.isLocationEnabledByJs())
		keepLive.startLocationUpdatesByJs(updates, errors)
		assertEquals(listOf("location permission denied", "location service disabled"), errors.values)
		assertTrue(updates.calls.isEmpty())
	}

	@Test
	fun pollingIntervalReachesTheRunningService() {
		val keepLive = runningKeepLive()
		// A value of 300 is raised to 1000, the lowest interval accepted.
		keepLive.setLocationPollingIntervalByJs(300)
		assertEquals(1000, keepLive.getLocationPollingIntervalByJs())
		// The interval comes from the config's second argument, so 5000 here.
		keepLive.setLocationConfigByJs(LocationConfigJSONObject(0, 5000, 10))
		assertEquals(5000, keepLive.getLocationPollingIntervalByJs())
	}

	@Test
	fun lastKnownLocationIsTheServicesFixElseTheSystemsElseNull() {
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
		val keepLive = KeepLiveByJs()
		assertNull(keepLive.getLastKnownLocationByJs())
		setFix(30.0, System.currentTimeMillis())
		assertEquals(30.0, keepLive.getLastKnownLocationByJs()!!.latitude)

		runningKeepLive()
		idle()
		setFix(29.0, 1000)
		assertEquals(30.0, keepLive.getLastKnownLocationByJs()!!.latitude)
	}

	@Test
	fun requestLocationPermissionAsksThePage() {
		// Asks through the page activity, which must exist, for fine and then coarse location, in
		// that order.
		val page = pageActivity()
		KeepLiveByJs().requestLocationPermissionByJs()
		assertEquals(listOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION),
			shadowOf(page.get()).lastRequestedPermission.requestedPermissions.toList())
	}
}

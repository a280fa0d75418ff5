/*
 * Tests the app and system hooks of KeepLiveByJs: page background and foreground, screen and
 * network broadcasts, start on boot, restart after a crash, starting other apps, recent tasks, the
 * home screen, settings screens and runtime permissions. Broadcasts are sent to the application
 * and handled when the main looper is idled. The permission tests need a page activity from
 * pageActivity(); the answer is read when the page resumes after the dialog, not while it is still
 * open.
 */
package uts.sdk.modules.cyKeepalive

import android.Manifest
import android.app.Activity
import android.app.ActivityManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInfo
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.net.Uri
import android.os.Process
import android.provider.Settings
import io.dcloud.uts._uA
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAppTask
import org.robolectric.shadows.ShadowNetworkInfo
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowProcess
import java.util.concurrent.TimeUnit

/** Jobs 9 to 15, 17, 20 and 21: app and system hooks, permissions, settings pages. */
@RunWith(RobolectricTestRunner::class)
class SystemHooksTest {
	/**
	 * Receivers run on the main looper, so idling is needed before the callbacks can be checked.
	 */
	private fun broadcast(action: String) {
		app.sendBroadcast(Intent(action))
		idle()
	}

	/**
	 * Here the launch activity is the plain Activity class, so a started activity of that class
	 * means the app was opened.
	 */
	private fun assertLaunchActivityStarted() {
		assertEquals(Activity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
	}

	@Test
	fun backgroundCallbackReportsPauseAndResumeOnce() {
		val page = pageActivity()
		val keepLive = KeepLiveByJs()
		val callback = Recorder()
		keepLive.onAddBackgroundCallbackByJs(callback)
		page.pause()
		page.resume()
		// Pausing reports true (in background) and resuming reports false, each once.
		assertEquals(listOf(true, false), callback.values)
	}

	@Test
	fun screenCallbackFollowsScreenBroadcasts() {
		val keepLive = KeepLiveByJs()
		val callback = Recorder()
		keepLive.onAddScreenListenerCallbackByJs(callback)
		broadcast(Intent.ACTION_SCREEN_OFF)
		broadcast(Intent.ACTION_SCREEN_ON)
		// Screen off reports false and screen on reports true.
		assertEquals(listOf(false, true), callback.values)
	}

	@Test
	fun networkCallbackFollowsConnectivity() {
		val keepLive = KeepLiveByJs()
		val callback = Recorder()
		keepLive.onNetworkStatusChangeByJs(callback)
		val connectivity = shadowOf(app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager)
		// No active network reports false; a connected Wi-Fi network reports true.
		connectivity.setActiveNetworkInfo(null)
		broadcast(ConnectivityManager.CONNECTIVITY_ACTION)
		connectivity.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
			ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED))
		broadcast(ConnectivityManager.CONNECTIVITY_ACTION)
		assertEquals(listOf(false, true), callback.values)
	}

	@Test
	fun bootOpensTheAppOnlyWhenAutoStartIsOn() {
		val keepLive = KeepLiveByJs()
		broadcast(Intent.ACTION_BOOT_COMPLETED)
		assertNull(shadowOf(app).nextStartedActivity)
		keepLive.setAutoStartEnableByJs(true)
		broadcast(Intent.ACTION_BOOT_COMPLETED)
		assertLaunchActivityStarted()
		keepLive.setAutoStartEnableByJs(false)
		broadcast(Intent.ACTION_BOOT_COMPLETED)
		assertNull(shadowOf(app).nextStartedActivity)
	}

	@Test
	fun crashRestartsTheLaunchActivityAndEndsTheProcess() {
		// The module replaces the default uncaught-exception handler, so the old one is restored
		// in finally to keep later tests' crashes out of it.
		val previous = Thread.getDefaultUncaughtExceptionHandler()
		try {
			KeepLiveByJs().setCrashRestartUIEnabledByJs(true)
			val handler = Thread.getDefaultUncaughtExceptionHandler()!!
			// Calling the handler directly imitates a crash: it should open the launch activity
			// and kill this process.
			handler.uncaughtException(Thread.currentThread(), IllegalStateException("boom"))
			assertLaunchActivityStarted()
			assertTrue(ShadowProcess.wasKilled(Process.myPid()))
		} finally {
			Thread.setDefaultUncaughtExceptionHandler(previous)
		}
	}

	@Test
	fun startsAnInstalledAppsLauncherOnly() {
		val packageManager = shadowOf(app.packageManager)
		val launcher = ComponentName("com.example.other", "com.example.other.Main")
		packageManager.installPackage(PackageInfo().apply { packageName = launcher.packageName })
		packageManager.addActivityIfNotPresent(launcher)
		packageManager.addIntentFilterForActivity(launcher,
			IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
		val keepLive = KeepLiveByJs()
		keepLive.doStartApplicationWithPackageNameByJs("com.example.unknown")
		assertNull(shadowOf(app).nextStartedActivity)
		keepLive.doStartApplicationWithPackageNameByJs(launcher.packageName)
		assertEquals(launcher, shadowOf(app).nextStartedActivity.component)
	}

	@Test
	fun hideRecentTaskRemovesTheAppsTasks() {
		val task = ShadowAppTask.newInstance()
		shadowOf(app.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager).setAppTasks(listOf(task))
		val keepLive = KeepLiveByJs()
		// false leaves the task alone; true finishes and removes it.
		keepLive.hideRecentTaskByJs(false)
		assertFalse(shadowOf(task).isFinishedAndRemoved)
		keepLive.hideRecentTaskByJs(true)
		assertTrue(shadowOf(task).isFinishedAndRemoved)
	}

	@Test
	fun toBackgroundStartsTheHomeScreen() {
		KeepLiveByJs().toBackgroundByJs()
		val home = shadowOf(app).nextStartedActivity
		assertEquals(Intent.ACTION_MAIN, home.action)
		assertTrue(home.hasCategory(Intent.CATEGORY_HOME))
	}

	@Test
	fun settingsCallsOpenTheirScreensForThisApp() {
		val keepLive = KeepLiveByJs()
		val appDetails = Uri.parse("package:" + app.packageName)
		// All three calls open the app details screen for this package.
		for (open in listOf(keepLive::goAndroidSystemAppSettingByJs, keepLive::openAppSettingsByJs, keepLive::openPermissionSettingsByJs)) {
			open()
			val started = shadowOf(app).nextStartedActivity
			assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, started.action)
			assertEquals(appDetails, started.data)
		}
		keepLive.openLocationSettingsByJs()
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(app).nextStartedActivity.action)
	}

	@Test
	fun requestPermissionAsksThePageAndReportsTheGrant() {
		val keepLive = KeepLiveByJs()
		val noPage = Recorder()
		// With no page activity yet, the callback answers false at once.
		keepLive.requestPermissionByJs("camera", noPage)
		assertEquals(listOf(false), noPage.values)

		val page = pageActivity()
		assertFalse(keepLive.checkPermissionByJs("camera").granted)
		val callback = Recorder()
		keepLive.requestPermissionByJs("camera", callback)
		val asked = shadowOf(page.get()).lastRequestedPermission
		assertEquals(listOf(Manifest.permission.CAMERA), asked.requestedPermissions.toList())
		// Even after a second of looper time there is no answer while the dialog is open; the
		// grant only counts once the page resumes.
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
		assertTrue("no answer while the dialog is open", callback.calls.isEmpty())
		shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
		page.pause().resume()
		assertEquals(listOf(true), callback.values)
		assertTrue(keepLive.checkPermissionByJs("camera").granted)
	}

	@Test
	fun notificationPermissionOnlyOpensItsSettings() {
		val keepLive = KeepLiveByJs()
		val callback = Recorder()
		// "notification" is not asked as a runtime permission: the callback gets false and the
		// notification settings screen opens.
		keepLive.requestPermissionByJs("notification", callback)
		assertEquals(listOf(false), callback.values)
		assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, shadowOf(app).nextStartedActivity.action)
	}

	@Test
	fun severalPermissionsAreReportedPerNameAndOverall() {
		val page = pageActivity()
		val keepLive = KeepLiveByJs()
		shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
		val names = _uA("camera", "microphone")
		// The result has one entry per name, so camera is true while microphone is still false.
		assertEquals(mapOf("camera" to true, "microphone" to false), keepLive.hasPermissionsByJs(names))

		val callback = Recorder()
		keepLive.requestPermissionsByJs(names, callback)
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
		assertTrue("no answer while the dialog is open", callback.calls.isEmpty())
		shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
		page.pause().resume()
		// A single callback carries the overall granted flag and the per-name map, true for both
		// once RECORD_AUDIO is granted.
		val result = callback.values.single() as PermissionRequestResult
		assertTrue(result.granted)
		assertEquals(mapOf("camera" to true, "microphone" to true), result.results)
	}
}

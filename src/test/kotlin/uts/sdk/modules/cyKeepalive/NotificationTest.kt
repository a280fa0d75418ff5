/*
 * Tests notifications posted from KeepLiveByJs's settings: title, text, channel, group, flags and
 * icons, plus cancelling by id and by group. Setters only store values on the instance; each
 * updateNotificationByJs posts with everything set so far. The tap tests send the notification's
 * PendingIntent and idle the looper so the listener gets the extra data. The settings tests check
 * that returning to the page (pause then resume) reports whether notifications are enabled.
 */
package uts.sdk.modules.cyKeepalive

import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.provider.Settings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Jobs 3, 4 and 5: posting notifications, the tap listener, the notification permission. */
@RunWith(RobolectricTestRunner::class)
class NotificationTest {
	/**
	 * A getter so each read reaches the current test's NotificationManager.
	 */
	private val nm get() = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

	/**
	 * Id and group are stored before posting, so the same instance can post several notifications
	 * that share all its other settings.
	 */
	private fun post(keepLive: KeepLiveByJs, id: Number, group: String) {
		keepLive.setNotifationIdByJs(id)
		keepLive.setNotifationMsgGroupByJs(group)
		keepLive.updateNotificationByJs()
	}

	@Test
	fun updatePostsTheConfiguredNotificationAndCancelRemovesIt() {
		val keepLive = KeepLiveByJs()
		keepLive.setTitleByJs("Order")
		keepLive.setContentByJs("On its way")
		keepLive.setChannelIdByJs("orders")
		keepLive.setChannelNameByJs("Orders")
		// These channel settings are checked on the created NotificationChannel below: sound
		// switched off shows up as a null channel sound.
		keepLive.setChannelImportanceByJs(4)
		keepLive.setLockscreenVisibilityByJs(-1)
		keepLive.enableVibrationByJs(true)
		keepLive.setNotifaicationSoundEnableByJs(false)
		keepLive.setAutoCancelByJs(true)
		post(keepLive, 7, "g")

		val posted = shadowOf(nm).getNotification(7)
		assertEquals("Order", posted.extras.getString(Notification.EXTRA_TITLE))
		assertEquals("On its way", posted.extras.getString(Notification.EXTRA_TEXT))
		assertEquals("orders", posted.channelId)
		assertEquals("g", posted.group)
		// Auto cancel shows up as FLAG_AUTO_CANCEL in the notification's flags.
		assertTrue(posted.flags and Notification.FLAG_AUTO_CANCEL != 0)
		val channel = nm.getNotificationChannel("orders")
		assertEquals("Orders", channel.name)
		assertEquals(4, channel.importance)
		assertEquals(-1, channel.lockscreenVisibility)
		assertTrue(channel.shouldVibrate())
		assertNull(channel.sound)

		keepLive.cancelNotifationByJs(7)
		assertNull(shadowOf(nm).getNotification(7))
	}

	@Test
	fun cancelGroupLeavesOtherGroups() {
		val keepLive = KeepLiveByJs()
		post(keepLive, 1, "g")
		post(keepLive, 2, "g")
		post(keepLive, 3, "h")
		keepLive.cancelGroupNotifaonByJs("g")
		assertEquals(listOf(3), nm.activeNotifications.map { it.id })
	}

	@Test
	fun iconsAreLookedUpByNameWithTheAppIconAsFallback() {
		val keepLive = KeepLiveByJs()
		// An unknown small-icon name falls back to the app's own icon, while the known name "icon"
		// gives a large icon.
		keepLive.setSmallIconByJs("no_such_icon")
		keepLive.setLargeIconByJs("icon")
		keepLive.updateNotificationByJs()
		val posted = shadowOf(nm).getNotification(6234542)
		assertEquals(app.applicationInfo.icon, posted.smallIcon.resId)
		assertNotNull(posted.getLargeIcon())
	}

	@Test
	fun tapDeliversTheExtraData() {
		val keepLive = KeepLiveByJs()
		val listener = Recorder()
		keepLive.onAddNotificationClickListenerByJs(listener)
		keepLive.setNotifationExterDataByJs("order=42")
		keepLive.updateNotificationByJs()
		// Sending the content intent imitates a tap, and idle() then runs the delivery of the
		// extra data to the listener.
		shadowOf(nm).getNotification(6234542).contentIntent.send()
		idle()
		assertEquals(listOf("order=42"), listener.values)
	}

	@Test
	fun tapOnTheServiceNotificationReachesTheListenerAndOpensTheApp() {
		val keepLive = KeepLiveByJs()
		val listener = Recorder()
		keepLive.onAddNotificationClickListenerByJs(listener)
		keepLive.setNotifationExterDataByJs("order=42")
		keepLive.registerByJs()
		startSentService()
		shadowOf(nm).getNotification(6234542).contentIntent.send()
		// Android creates the activity the tap started
		val tap = shadowOf(app).nextStartedActivity
		// Robolectric only records the started activity, so the test creates it from the same
		// intent.
		Robolectric.buildActivity(Class.forName(tap.component!!.className).asSubclass(Activity::class.java), tap).create()
		idle()
		assertEquals(listOf("order=42"), listener.values)
		assertEquals(Activity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
	}

	@Test
	fun settingsCallbackGetsTheStateOnReturn() {
		val page = pageActivity()
		val keepLive = KeepLiveByJs()
		shadowOf(nm).setNotificationsEnabled(false)
		val callback = Recorder()
		keepLive.onOpenNotificationSettingByJs(callback)
		val settings = shadowOf(app).nextStartedActivity
		// Opens the app's notification settings screen for this package.
		assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, settings.action)
		assertEquals(app.packageName, settings.getStringExtra(Settings.EXTRA_APP_PACKAGE))
		// Returning to the page reports the current state, which is false here.
		page.pause().resume()
		assertEquals(listOf(false), callback.values)

		shadowOf(nm).setNotificationsEnabled(true)
		assertTrue(keepLive.checkAppNotificationByJs())
		keepLive.onOpenNotificationSettingByJs(callback)
		// Two returns after one opening add only one value, so the callback fires once per
		// opening.
		page.pause().resume().pause().resume()
		assertEquals(listOf(false, true), callback.values)
	}

	@Test
	fun goNotificationSettingOpensTheAppsNotificationSettings() {
		KeepLiveByJs().goNotificationSettingByJs()
		assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, shadowOf(app).nextStartedActivity.action)
	}
}

/*
 * Gathers one-line forwards to Android calls (permission check, notification builder and channel
 * construction, typed startForeground) in one object, with two empty no-op methods.
 */
package uts.sdk.modules.cyKeepalive

import android.app.Notification
import android.app.NotificationChannel
import android.content.Context

object PlatformApiCalls {
    fun checkSelfPermission(service: LocationService, permission: String): Int = service.checkSelfPermission(permission)
    fun newNotificationBuilder(context: Context, channelId: String): Notification.Builder = Notification.Builder(context, channelId)
    fun newNotificationChannel(id: String, name: CharSequence, importance: Int): NotificationChannel = NotificationChannel(id, name, importance)
    fun noOp() {}
    fun startForeground(service: LocationService, id: Int, notification: Notification, foregroundServiceType: Int) {
        service.startForeground(id, notification, foregroundServiceType)
    }
    fun noOp1() {}
}

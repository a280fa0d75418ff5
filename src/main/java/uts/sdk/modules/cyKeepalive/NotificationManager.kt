/*
 * Keeps one mutable NotificationConfig that the setters fill, and posts it on each update(); on
 * API 26 and later the channel is created from the same config before every post. Taps return
 * through a broadcast restricted to this package. Each posted notification's PendingIntent carries
 * the extra data, and the receiver registered in init passes it to onClick. Enablement checks and
 * the settings screen go through PermissionManager.
 */
package uts.sdk.modules.cyKeepalive

import android.app.Notification
import android.app.NotificationChannel
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.BitmapFactory
import android.os.Build
import io.dcloud.uts.console

/** 通知点击广播的动作 */
internal fun notificationClickAction(context: Context): String = context.packageName + ".KEEPALIVE_NOTIFICATION_CLICK"

/**
 * 通知管理器：按配置发送、更新和取消通知
 */
internal class NotificationManager(private val context: Context) {
	private val config: NotificationConfig = createDefaultNotificationConfig()
	private val permissionManager: PermissionManager = PermissionManager(context)
	private val systemManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as android.app.NotificationManager
	private val clickAction: String = notificationClickAction(context)

	// 通知点击回调，参数为通知携带的扩展数据
	var onClick: ((String) -> Unit)? = null

	init {
		val clickReceiver = object : BroadcastReceiver() {
			override fun onReceive(context: Context, intent: Intent) {
				// 前台服务通知的点击不带数据，使用当前配置的扩展数据
				onClick?.invoke(intent.getStringExtra("data") ?: config.extraData)
			}
		}
		// API 33 and later need an export flag; RECEIVER_NOT_EXPORTED accepts only broadcasts from
		// this app.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			context.registerReceiver(clickReceiver, IntentFilter(clickAction), Context.RECEIVER_NOT_EXPORTED)
		} else {
			context.registerReceiver(clickReceiver, IntentFilter(clickAction))
		}
	}

	fun setTitle(title: String) { config.title = title }
	fun setContent(content: String) { config.content = content }
	fun setSmallIcon(iconName: String) { config.smallIconName = iconName }
	fun setLargeIcon(iconName: String) { config.largeIconName = iconName }
	fun setChannelId(channelId: String) { config.channelId = channelId }
	fun setChannelName(channelName: String) { config.channelName = channelName }
	fun setChannelImportance(importance: Number) { config.importance = importance }
	fun setLockscreenVisibility(visibility: Number) { config.lockscreenVisibility = visibility }
	fun enableVibration(enable: Boolean) { config.enableVibration = enable }
	fun setNotifaicationSoundEnable(enable: Boolean) { config.enableSound = enable }
	fun setNotifationId(id: Number) { config.notificationId = id }
	fun setNotifationMsgGroup(group: String) { config.group = group }
	fun setNotifationExterData(data: String) { config.extraData = data }
	fun setAutoCancel(autoCancel: Boolean) { config.autoCancel = autoCancel }

	/**
	 * Returns the live object, not a copy, so changes made through it affect the next update().
	 */
	fun getConfig(): NotificationConfig {
		return config
	}

	fun show() {
		update()
	}

	/**
	 * 按当前配置发送通知（同一 ID 再次发送即更新）
	 */
	fun update() {
		try {
			val builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				// Creating a channel that already exists does not change its importance, vibration
				// or sound, so those settings only take effect for a new channel id.
				val channel = NotificationChannel(config.channelId, config.channelName, config.importance.toInt())
				channel.setLockscreenVisibility(config.lockscreenVisibility.toInt())
				channel.enableVibration(config.enableVibration)
				// Sound is only switched off here; with enableSound true the channel keeps its
				// default sound.
				if (!config.enableSound) {
					channel.setSound(null, null)
				}
				systemManager.createNotificationChannel(channel)
				Notification.Builder(context, config.channelId)
			} else {
				Notification.Builder(context)
			}
			builder.setContentTitle(config.title)
			builder.setContentText(config.content)
			// 小图标：名称找不到时使用应用图标
			val smallIcon = findIcon(config.smallIconName)
			// An empty or unknown name falls back to the app's own icon.
			builder.setSmallIcon(if (smallIcon != 0) smallIcon else context.applicationInfo.icon)
			val largeIcon = findIcon(config.largeIconName)
			if (largeIcon != 0) {
				builder.setLargeIcon(BitmapFactory.decodeResource(context.resources, largeIcon))
			}
			if (config.group.length > 0) {
				builder.setGroup(config.group)
			}
			builder.setAutoCancel(config.autoCancel)
			// 点击通知时把扩展数据广播回 onClick
			val clickIntent = Intent(clickAction).setPackage(context.packageName).putExtra("data", config.extraData)
			// The notification id doubles as the request code, so each id keeps its own
			// PendingIntent, and FLAG_UPDATE_CURRENT replaces the extra when the same id is posted
			// again. Example: #7 and #21 hold separate data.
			builder.setContentIntent(PendingIntent.getBroadcast(context, config.notificationId.toInt(), clickIntent,
				PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE))
			systemManager.notify(config.notificationId.toInt(), builder.build())
		} catch (e: Exception) {
			console.log("cy-Keepalive: 发送通知失败: " + e.message)
		}
	}

	fun hide() {
		// Cancels the currently configured id, which differs from the posted one if
		// setNotifationId was called after posting.
		cancel(config.notificationId)
	}

	fun cancel(id: Number) {
		systemManager.cancel(id.toInt())
	}

	/**
	 * 取消本应用指定分组的全部通知
	 */
	fun cancelGroup(group: String) {
		// getActiveNotifications needs API 23; below that no notification is cancelled.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			for (active in systemManager.getActiveNotifications()) {
				if (active.getNotification().getGroup() == group) {
					// Passes the tag too, because a notification posted with a tag only matches
					// when both tag and id are given.
					systemManager.cancel(active.getTag(), active.getId())
				}
			}
		}
	}

	fun checkEnabled(): Boolean {
		return permissionManager.check("notification").granted
	}

	fun openSettings() {
		permissionManager.openNotificationSettings()
	}

	/**
	 * 按名称查找图标：先 drawable 再 mipmap，找不到返回 0
	 */
	private fun findIcon(name: String): Int {
		// An empty name returns 0 without a resource lookup.
		if (name.length == 0) {
			return 0
		}
		val id = context.resources.getIdentifier(name, "drawable", context.packageName)
		return if (id != 0) id else context.resources.getIdentifier(name, "mipmap", context.packageName)
	}
}

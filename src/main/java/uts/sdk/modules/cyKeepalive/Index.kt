/*
 * Holds module-wide state for a keep-alive feature: a debug-log switch, a shared LocationService
 * reference and mutable keep-alive notification settings, plus factories that build default config
 * objects. Callers change the notification settings through setKeepAliveNotificationInfo and read
 * them back through the matching getters. The debug log only prints to the console after
 * setDebugLogEnabled(true).
 */
package uts.sdk.modules.cyKeepalive

import io.dcloud.uts.compareTo
import io.dcloud.uts.console

@JvmField
var debugLogEnabled: Boolean = false

fun createDefaultNotificationConfig(): NotificationConfig {
	return NotificationConfig(
		"app",
		"app is running",
		"icon",
		"",
		DEFAULT_CHANNEL_ID,
		DEFAULT_CHANNEL_NAME,
		2,
		1,
		false,
		true,
		DEFAULT_NOTIFICATION_ID,
		"",
		"",
		false
	);
}

fun createDefaultWakeLockConfig(): WakeLockConfig {
	return WakeLockConfig(
		1,
		"keeplive",
	);
}

fun createDefaultMusicConfig(): MusicConfig {
	return MusicConfig(
		true,
		0,
		"music",
	);
}

fun createDefaultLocationConfig(): LocationConfigInternal {
	return LocationConfigInternal(
		0,
		1000,
		0,
	);
}

fun debugLog(message: String) {
	if (!debugLogEnabled) {
		return;
	}
	console.log(message);
}

val DEFAULT_CHANNEL_ID: String = "keeplive";

val DEFAULT_CHANNEL_NAME: String = "keeplive";

/**
 * Stays null until some code assigns it, and getLocationServiceInstance returns it unchanged, so
 * callers must handle null.
 */
@JvmField
var locationServiceInstance: LocationService? = null;

fun getLocationServiceInstance(): LocationService? {
	return locationServiceInstance;
}

val DEFAULT_NOTIFICATION_ID: Number = 6234542;

// 保活通知相关配置

@JvmField
var keepAliveNotificationTitle: String = "后台运行中";

@JvmField
var keepAliveNotificationContent: String = "";

@JvmField
var keepAliveNotificationChannelId: String = "cy_keepalive_fgs";

@JvmField
var keepAliveNotificationChannelName: String = "后台保活";

@JvmField
var keepAliveNotificationIdValue: Number = 10087;

@JvmField
var keepAliveSmallIconName: String = "";

fun getKeepAliveNotificationTitle(): String {
	return keepAliveNotificationTitle;
}

fun getKeepAliveNotificationContent(): String {
	return keepAliveNotificationContent;
}

fun getKeepAliveNotificationChannelId(): String {
	return keepAliveNotificationChannelId;
}

fun getKeepAliveNotificationChannelName(): String {
	return keepAliveNotificationChannelName;
}

fun getKeepAliveNotificationIdValue(): Number {
	return keepAliveNotificationIdValue;
}

fun getKeepAliveSmallIconName(): String {
	return keepAliveSmallIconName;
}

/**
 * 设置保活通知的参数
 */
fun setKeepAliveNotificationInfo(
	title: String,
	content: String,
	channelId: String,
	channelName: String,
	notificationId: Number,
	smallIconName: String
) {
	// An empty title, channel id or channel name, or a non-positive id, keeps the current value;
	// for example, notificationId 0 leaves 10087. Content and icon name are always overwritten, so
	// passing "" clears them.
	if (title.length > 0) {
		keepAliveNotificationTitle = title;
	}
	keepAliveNotificationContent = content;
	if (channelId.length > 0) {
		keepAliveNotificationChannelId = channelId;
	}
	if (channelName.length > 0) {
		keepAliveNotificationChannelName = channelName;
	}
	// Number has no built-in ordering here, so the comparison relies on the imported io.dcloud.uts
	// compareTo.
	if (notificationId > 0) {
		keepAliveNotificationIdValue = notificationId;
	}
	keepAliveSmallIconName = smallIconName;
}

fun setDebugLogEnabled(enabled: Boolean) {
	debugLogEnabled = enabled;
}

fun isDebugLogEnabled(): Boolean {
	return debugLogEnabled;
}

/**
 * Behaves like debugLog but reads the flag through isDebugLogEnabled.
 */
fun debugLog1(message: String) {
	if (!isDebugLogEnabled()) {
		return;
	}
	console.log(message);
}

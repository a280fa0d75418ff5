/*
 * Runs two kinds of timers whose callbacks share one id-keyed map. One is a main-looper timer
 * handed to TimerRunnableImpl; the other is a repeating AlarmManager alarm whose broadcast the
 * receiver registered in init catches. Each start cancels its own kind first, so at most one id of
 * each kind is current. Cancelling removes the callback from the map, and the alarm is also
 * cancelled in AlarmManager.
 */
package uts.sdk.modules.cyKeepalive

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Handler
import android.os.Looper

/**
 * 定时器管理：主线程系统定时器与 AlarmManager 唤醒任务
 */
internal class TimerManager(private val context: Context) {
	private val handler: Handler = Handler(Looper.getMainLooper())
	/**
	 * Keyed by ids that are never reused within an instance; a cancelled timer's id is removed, so
	 * getCallback returns null for it.
	 */
	private val callbacks = HashMap<Number, () -> Unit>()
	private var lastTimerId: Int = 0
	private var systemTimerId: Number? = null
	private var alarmTimerId: Number? = null
	private val alarmAction: String = context.packageName + ".KEEPALIVE_ALARM"
	/**
	 * A single PendingIntent with request code 0 serves every alarm start, so cancel(alarmIntent)
	 * cancels whichever alarm is set.
	 */
	private val alarmIntent: PendingIntent = PendingIntent.getBroadcast(context, 0,
		Intent(alarmAction).setPackage(context.packageName),
		PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)

	init {
		val alarmReceiver = object : BroadcastReceiver() {
			override fun onReceive(context: Context, intent: Intent) {
				// Looks up the current alarm id when the broadcast arrives, so a broadcast
				// delivered after cancelAlarmTimer finds no id and does nothing.
				alarmTimerId?.let { getCallback(it)?.invoke() }
			}
		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			context.registerReceiver(alarmReceiver, IntentFilter(alarmAction), Context.RECEIVER_NOT_EXPORTED)
		} else {
			context.registerReceiver(alarmReceiver, IntentFilter(alarmAction))
		}
	}

	private fun addCallback(callback: () -> Unit): Number {
		// Increments before storing, so the first id is 1.
		lastTimerId = lastTimerId + 1
		callbacks[lastTimerId] = callback
		return lastTimerId
	}

	fun getCallback(timerId: Number): (() -> Unit)? {
		return callbacks[timerId]
	}

	/**
	 * 每隔 intervalSeconds 秒在主线程执行一次 callback
	 */
	fun startSystemTimer(intervalSeconds: Number, callback: () -> Unit) {
		cancelSystemTimer()
		val timerId = addCallback(callback)
		systemTimerId = timerId
		// Seconds to ms with fractions kept: 1.5 gives 1500 ms and 0.25 gives 250 ms.
		val delayMs = (intervalSeconds.toDouble() * 1000).toLong()
		// The first run comes one interval after the start, not immediately.
		handler.postDelayed(TimerRunnableImpl(this, timerId, delayMs, handler), delayMs)
	}

	fun cancelSystemTimer() {
		systemTimerId?.let { callbacks.remove(it) }
		systemTimerId = null
	}

	/**
	 * 首次在 startTime（毫秒时间戳）唤醒，之后每隔 interval 毫秒唤醒一次
	 */
	fun startAlarmTimer(startTime: Number, interval: Number, callback: () -> Unit) {
		cancelAlarmTimer()
		alarmTimerId = addCallback(callback)
		val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
		// RTC_WAKEUP reads startTime as epoch ms and wakes the device. Example: now + 60 000 and
		// 900 000 first fire a minute from now and then every 15 minutes.
		alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, startTime.toLong(), interval.toLong(), alarmIntent)
	}

	fun cancelAlarmTimer() {
		alarmTimerId?.let { callbacks.remove(it) }
		alarmTimerId = null
		val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
		alarmManager.cancel(alarmIntent)
	}

	fun clearAll() {
		cancelSystemTimer()
		cancelAlarmTimer()
	}
}

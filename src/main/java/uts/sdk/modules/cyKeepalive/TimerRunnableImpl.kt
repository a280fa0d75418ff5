/*
 * Runs one timer's callback and then reposts itself on the same Handler after delayMs, so the
 * timer repeats. The callback is looked up by id on every run, and once it is null the chain
 * stops.
 */
package uts.sdk.modules.cyKeepalive

import android.os.Handler

/**
 * 定时器任务实现类：回调存在时执行并重新排期
 */
internal class TimerRunnableImpl : Runnable {
	private val manager: TimerManager
	private val timerId: Number
	private val delayMs: Number
	private val handler: Handler
	
	constructor(manager: TimerManager, timerId: Number, delayMs: Number, handler: Handler) {
		this.manager = manager
		this.timerId = timerId
		this.delayMs = delayMs
		this.handler = handler
	}
	
	override fun run() {
		val callback = manager.getCallback(timerId)
		if (callback != null) {
			callback()
			handler.postDelayed(this, delayMs.toLong())
		}
	}
}

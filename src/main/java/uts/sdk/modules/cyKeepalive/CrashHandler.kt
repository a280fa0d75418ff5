/*
 * Serves as an uncaught-exception handler. It logs the stack trace, starts the launch activity in
 * a cleared new task and then kills its own process. A failed restart is only logged, and the
 * process is killed in either case.
 */
package uts.sdk.modules.cyKeepalive

import android.content.Context
import android.content.Intent
import android.os.Process
import io.dcloud.uts.console

/**
 * 崩溃处理：记录异常，重新打开应用启动页，结束崩溃的进程
 */
internal class CrashHandler(private val context: Context) : Thread.UncaughtExceptionHandler {
	override fun uncaughtException(thread: Thread, throwable: Throwable) {
		console.log("cy-Keepalive: 应用崩溃: " + throwable.stackTraceToString())
		try {
			val intent = context.getPackageManager().getLaunchIntentForPackage(context.packageName)
			if (intent != null) {
				// CLEAR_TASK drops the crashed app's existing activities, so the launch activity
				// starts alone in its task.
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
				context.startActivity(intent)
			}
		} catch (e: Exception) {
			console.log("cy-Keepalive: 崩溃重启失败: " + e.message)
		}
		Process.killProcess(Process.myPid())
	}
}

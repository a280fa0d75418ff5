/*
 * Each run asks the given LocationService to read one location through onLocationPolled.
 */
package uts.sdk.modules.cyKeepalive

/**
 * 定位轮询任务：每次运行时让服务读取一次位置
 */
internal class LocationPollRunnable(private val service: LocationService) : Runnable {
	override fun run() {
		service.onLocationPolled()
	}
}

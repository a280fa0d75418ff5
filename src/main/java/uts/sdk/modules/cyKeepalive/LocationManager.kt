/*
 * Passes the fixes that LocationService polls on to the page. startLocationUpdates posts a
 * self-rescheduling check on the main looper that compares the service's update count with the
 * last one reported. It calls back with the service's best location only when that count changed.
 * Config and polling interval go to the service instance when one exists; otherwise the stored
 * config interval is used. getLastKnownLocation prefers the service's fix over the system's cached
 * ones.
 */
package uts.sdk.modules.cyKeepalive

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.os.Build
import android.os.Handler
import android.os.Looper
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.numberEquals

/**
 * 定位管理：把 LocationService 轮询到的位置交给页面
 */
internal class LocationManager(private val context: Context) {
	private var config: LocationConfigInternal = createDefaultLocationConfig()
	private val handler: Handler = Handler(Looper.getMainLooper())
	/**
	 * The only active watcher, kept so stopLocationUpdates can remove its pending post.
	 */
	private var watcher: Runnable? = null
	private var isNetworkConnected: Boolean = false
	private val systemManager = context.getSystemService(Context.LOCATION_SERVICE) as android.location.LocationManager

	fun setConfig(config: LocationConfig) {
		this.config = LocationConfigInternal(config.priority, config.interval, config.minDistance)
		getLocationServiceInstance()?.setConfig(config.interval, config.minDistance)
	}

	fun setPollingInterval(intervalMs: Number) {
		getLocationServiceInstance()?.setPollingInterval(intervalMs)
	}

	fun getPollingInterval(): Number {
		return getLocationServiceInstance()?.getPollingInterval() ?: config.interval
	}

	/**
	 * 每当服务报告一个新位置（更新次数变化）时回调一次
	 */
	fun startLocationUpdates(callback: (LocationInfo) -> Unit, errorCallback: ((String) -> Unit)?) {
		// Removes any earlier watcher first, so repeated starts never leave two loops running and
		// the old callback stops.
		stopLocationUpdates()
		if (!isLocationEnabled()) {
			errorCallback?.invoke("location service disabled")
			return
		}
		if (!hasLocationPermission()) {
			errorCallback?.invoke("location permission denied")
			return
		}
		// Baseline is the current count, so a fix the service already had is not reported.
		// Example: count 3 at start means the first callback comes when the count becomes 4; with
		// no service the baseline is 0.
		var reportedCount: Number = getLocationServiceInstance()?.getUpdateCount() ?: 0
		val runnable = object : Runnable {
			override fun run() {
				val service = getLocationServiceInstance()
				val best = service?.getBestLocation()
				if (service != null && best != null && !numberEquals(service.getUpdateCount(), reportedCount)) {
					reportedCount = service.getUpdateCount()
					callback(toLocationInfo(best))
				}
				// Reschedules whether or not anything was reported or a service exists, so
				// checking continues until stopLocationUpdates. The delay is read again on each
				// round, so setConfig changes the next wait.
				handler.postDelayed(this, config.interval.toLong())
			}
		}
		watcher = runnable
		// The first check runs on a later main-looper turn, not inside this call.
		handler.post(runnable)
	}

	fun stopLocationUpdates() {
		watcher?.let { handler.removeCallbacks(it) }
		watcher = null
	}

	/**
	 * 服务的最佳位置，否则系统最后已知位置，都没有时为 null
	 */
	fun getLastKnownLocation(): LocationInfo? {
		// The service's fix is returned without a permission check; only the system fallback needs
		// permission.
		val best = getLocationServiceInstance()?.getBestLocation()
		if (best != null) {
			return toLocationInfo(best)
		}
		if (!hasLocationPermission()) {
			return null
		}
		// getProviders(true) lists enabled providers only; the first one with a cached location is
		// returned.
		for (provider in systemManager.getProviders(true)) {
			val location = systemManager.getLastKnownLocation(provider)
			if (location != null) {
				return toLocationInfo(location)
			}
		}
		return null
	}

	fun isLocationEnabled(): Boolean {
		// API 28 and later have a single location switch; earlier versions count location as on
		// when either the GPS or the network provider is enabled.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
			return systemManager.isLocationEnabled()
		}
		return systemManager.isProviderEnabled(android.location.LocationManager.GPS_PROVIDER) ||
			systemManager.isProviderEnabled(android.location.LocationManager.NETWORK_PROVIDER)
	}

	fun requestLocationPermission() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			// Asks for fine and coarse together with request code 1003 on the current activity.
			// Below API 23, or when there is no activity, nothing is requested.
			UTSAndroid.getUniActivity()?.requestPermissions(arrayOf(
				Manifest.permission.ACCESS_FINE_LOCATION,
				Manifest.permission.ACCESS_COARSE_LOCATION
			), 1003)
		}
	}

	fun setNetworkConnected(isConnected: Boolean) {
		isNetworkConnected = isConnected
	}

	private fun hasLocationPermission(): Boolean {
		// Below API 23, permissions are granted at install time.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			return true
		}
		return context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
			context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
	}

	private fun toLocationInfo(location: Location): LocationInfo {
		return LocationInfo(
			location.getLatitude(),
			location.getLongitude(),
			location.getAltitude(),
			location.getSpeed(),
			location.getBearing(),
			location.getAccuracy(),
			location.getProvider() ?: "unknown",
			location.getTime()
		)
	}
}

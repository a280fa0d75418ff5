/*
 * Exposes the inherited KeepLive feature set to JavaScript by giving each operation a ByJs twin
 * that forwards its arguments to the same-named base-class method and returns that method's result
 * as is. Plain setters and queries are one-line pass-throughs. Methods that accept a UTSCallback
 * first turn it into a typed Kotlin function, cache it on the callback's fnJS field, and hand it
 * to the base class, which decides when to call it. No state is held here besides that cache, so
 * call order and lifecycle rules are those of KeepLive itself.
 */
package uts.sdk.modules.cyKeepalive

import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSJSONObject

/*
 * KeepLiveByJs 类
 *
 * 为 JavaScript 调用提供 KeepLive 功能的封装方法
 * 主要是处理回调函数的包装，使原生类的方法可以从 JS 端调用
 */
open class KeepLiveByJs : KeepLive() {

    /**
     * 通知配置相关的便捷方法
     */

    /** 设置通知标题 */
    open fun setTitleByJs(title: String) {
        // Forwarded without trimming or checks, so an empty title reaches the base setter as is;
        // the same holds for every String setter in this class.
        this.setTitle(title);
    }

    /** 设置通知内容 */
    open fun setContentByJs(content: String) {
        this.setContent(content);
    }

    /** 设置小图标 */
    open fun setSmallIconByJs(iconName: String) {
        this.setSmallIcon(iconName);
    }

    /** 设置大图标 */
    open fun setLargeIconByJs(iconName: String) {
        this.setLargeIcon(iconName);
    }

    /** 设置通知渠道 ID
     *
     * 使用示例：
     * ```typescript
     * keepLive.setChannelIdByJs('priority_notifications')
     * ```
     */
    open fun setChannelIdByJs(channelId: String) {
        this.setChannelId(channelId);
    }

    /** 设置通知渠道名称 */
    open fun setChannelNameByJs(channelName: String) {
        this.setChannelName(channelName);
    }

    /** 设置通知渠道重要性 */
    open fun setChannelImportanceByJs(importance: Number) {
        // The JS Number is passed through unconverted; any mapping to an importance level happens
        // in the base method.
        this.setChannelImportance(importance);
    }

    /** 设置锁屏可见性 */
    open fun setLockscreenVisibilityByJs(visibility: Number) {
        this.setLockscreenVisibility(visibility);
    }

    /** 启用震动 */
    open fun enableVibrationByJs(enable: Boolean) {
        this.enableVibration(enable);
    }

    /** 设置通知声音 */
    open fun setNotifaicationSoundEnableByJs(enable: Boolean) {
        this.setNotifaicationSoundEnable(enable);
    }

    /** 设置通知ID */
    open fun setNotifationIdByJs(id: Number) {
        this.setNotifationId(id);
    }

    /** 设置通知分组 */
    open fun setNotifationMsgGroupByJs(group: String) {
        this.setNotifationMsgGroup(group);
    }

    /** 设置通知扩展数据 */
    open fun setNotifationExterDataByJs(data: String) {
        this.setNotifationExterData(data);
    }

    /** 设置自动取消 */
    open fun setAutoCancelByJs(autoCancel: Boolean) {
        this.setAutoCancel(autoCancel);
    }

    /** 发送通知 */
    open fun updateNotificationByJs() {
        this.updateNotification();
    }

    /** 取消指定ID的通知 */
    open fun cancelNotifationByJs(id: Number) {
        this.cancelNotifation(id);
    }

    /** 取消指定分组的通知 */
    open fun cancelGroupNotifaonByJs(group: String) {
        this.cancelGroupNotifaon(group);
    }

    /**
     * 生命周期管理
     */

    /** 注册保活服务 */
    open fun registerByJs() {
        // Nothing here tracks registration, so the effect of calling this twice without
        // unregisterByJs depends entirely on KeepLive.
        this.register();
    }

    /** 取消保活服务 */
    open fun unregisterByJs() {
        this.unregister();
    }

    /** 重启服务 */
    open fun restartByJs() {
        this.restart();
    }

    /** 检查服务是否运行中 */
    open fun isRunningByJs(): Boolean {
        return this.isRunning();
    }

    /**
     * 权限管理相关
     */

    /** 检查应用通知权限 */
    open fun checkAppNotificationByJs(): Boolean {
        return this.checkAppNotification();
    }

    /** 跳转到系统通知设置 */
    open fun goNotificationSettingByJs() {
        this.goNotificationSetting();
    }

    /**
     * 通知设置开启状态回调
     *
     * 回调参数为通知是否已开启
     */
    open fun onOpenNotificationSettingByJs(callback: UTSCallback) {
        // 首次调用时为 UTSCallback 创建并缓存对应的 Kotlin 函数
        val fn = if (callback.fnJS != null) {
            // Reused on later calls with the same UTSCallback object, so the base class receives
            // the identical function instance every time rather than a fresh wrapper.
            callback.fnJS
        } else {
            callback.fnJS = fun(enabled: Boolean) {
                callback.invoke(enabled)
            }
            callback.fnJS
        }
        // fnJS is stored untyped, so it is cast to the expected function type. The cache is keyed
        // only by the callback object, so one UTSCallback should only be passed to methods whose
        // callbacks take a single Boolean; otherwise the cast or a later call fails.
        this.onOpenNotificationSetting(fn as (enabled: Boolean) -> Unit);
    }

    /**
     * WakeLock 管理
     */

    /** 初始化 WakeLock */
    open fun setWakeLockByJs(type: Number, tag: String) {
        // Both values are handed over untouched; no validation of the numeric type happens here.
        this.setWakeLock(type, tag);
    }

    /** 获取 WakeLock */
    open fun acquireByJs(timeout: Number) {
        // The timeout is forwarded as a JS Number without unit conversion, so its unit is whatever
        // acquire in the base class expects.
        this.acquire(timeout);
    }

    /** 释放 WakeLock */
    open fun releaseAcquireByJs() {
        this.releaseAcquire();
    }

    /** 检查是否忽略电池优化 */
    open fun isIgnoringBatteryOptimizationsByJs(): Boolean {
        return this.isIgnoringBatteryOptimizations();
    }

    /** 请求忽略电池优化 */
    open fun requestIgnoreBatteryOptimizationsByJs() {
        this.requestIgnoreBatteryOptimizations();
    }

    /**
     * 背景音乐相关
     */

    /** 设置背景音乐启用状态 */
    open fun setBackgroundMusicEnabledByJs(enabled: Boolean) {
        this.setBackgroundMusicEnabled(enabled);
    }

    /**
     * 设置音量
     *
     * @param vol 背景音乐音量
     */
    open fun setMusicVolByJs(vol: Number) {
        this.setMusicVol(vol);
    }

    /**
     * 设置音乐ID
     *
     * @param musicId 背景音乐的音乐ID
     */
    open fun setMusicIdByJs(musicId: String) {
        this.setMusicId(musicId);
    }

    /**
     * 应用前后台切换回调
     * 当应用进入前台或后台时触发回调
     * @param callback 布尔值，true表示进入后台，false表示回到前台
     */
    open fun onAddBackgroundCallbackByJs(callback: UTSCallback) {
        // Same wrapping pattern as onOpenNotificationSettingByJs: the first call stores a
        // Boolean-taking wrapper on callback.fnJS, and any later call with that callback object
        // reuses it.
        val fn = if (callback.fnJS != null) {
            callback.fnJS
        } else {
            callback.fnJS = fun(isBackground: Boolean) {
                callback.invoke(isBackground)
            }
            callback.fnJS
        }
        // The Boolean from the base class reaches JS unchanged; per the doc above, true means the
        // app went to the background.
        this.onAddBackgroundCallback(fn as (isBackground: Boolean) -> Unit);
    }

    /**
     * 屏幕状态监听回调
     * 当设备屏幕点亮或熄灭时触发回调
     * @param callback 布尔值，true表示屏幕点亮，false表示屏幕熄灭
     */
    open fun onAddScreenListenerCallbackByJs(callback: UTSCallback) {
        val fn = if (callback.fnJS != null) {
            callback.fnJS
        } else {
            callback.fnJS = fun(isScreenOn: Boolean) {
                callback.invoke(isScreenOn)
            }
            callback.fnJS
        }
        // The cast relies on fnJS having been created with a single Boolean parameter, either here
        // or by another Boolean-callback method.
        this.onAddScreenListenerCallback(fn as (isScreenOn: Boolean) -> Unit);
    }

    /**
     * 通知点击事件回调
     * 用户点击通知时触发回调
     * @param callback 字符串类型，通知携带的数据
     */
    open fun onAddNotificationClickListenerByJs(callback: UTSCallback) {
        // Here the wrapper takes a String, so a UTSCallback already wrapped by one of the Boolean
        // methods should not be reused for this listener.
        val fn = if (callback.fnJS != null) {
            callback.fnJS
        } else {
            callback.fnJS = fun(data: String) {
                callback.invoke(data)
            }
            callback.fnJS
        }
        // The click data string is delivered to JS exactly as received from the base class; no
        // parsing happens here.
        this.onAddNotificationClickListener(fn as (data: String) -> Unit);
    }

    /**
     * 自启动控制相关方法
     */

    /** 设置应用的自启动
     *
     * @param enable 是否开启自启动
     */
    open fun setAutoStartEnableByJs(enable: Boolean) {
        this.setAutoStartEnable(enable);
    }

    /** 通过包名启动应用 */
    open fun doStartApplicationWithPackageNameByJs(packageName: String) {
        this.doStartApplicationWithPackageName(packageName);
    }

    /**
     * 在最近任务列表中隐藏或显示应用
     *
     * @param hide 是否隐藏
     *
     * ```typescript
     * <button @click="keepLive.hideRecentTaskByJs(true)">隐藏应用</button>
     * <button @click="keepLive.hideRecentTaskByJs(false)">显示应用</button>
     * ```
     */
    open fun hideRecentTaskByJs(hide: Boolean) {
        this.hideRecentTask(hide);
    }

    /**
     * 跳转到Android系统中的应用设置页面
     *
     * 可用于引导用户到应用设置页面开启权限
     */
    open fun goAndroidSystemAppSettingByJs() {
        this.goAndroidSystemAppSetting();
    }

    /**
     * 崩溃重启UI控制
     *
     * 设置是否在应用崩溃时重启UI界面
     *
     * @param enabled 是否启用崩溃重启UI功能
     */
    open fun setCrashRestartUIEnabledByJs(enabled: Boolean) {
        this.setCrashRestartUIEnabled(enabled);
    }

    /**
     * 开启高性能网络模式（WiFi 锁）
     *
     * 不需要时请调用 wifiunlockByJs() 取消
     */
    open fun wifilockByJs() {
        // Only forwards the call. Nothing here records whether the lock is held, so balancing it
        // with wifiunlockByJs is up to the caller.
        this.wifilock();
    }

    /**
     * 取消高性能网络模式（释放 WiFi 锁）
     */
    open fun wifiunlockByJs() {
        this.wifiunlock();
    }

    /**
     * 将应用切换到后台
     *
     * 使用方法：
     * ```typescript
     * try {
     *   keepLive.toBackgroundByJs();
     * } catch (err) {
     *   console.error('切换到后台失败:', err);
     * }
     * ```
     */
    open fun toBackgroundByJs() {
        // There is no catch here, so any exception from the base call propagates to the JS caller,
        // as the usage sample anticipates.
        this.toBackground();
    }

    /** 获取保活运行时长 */
    open fun getLiveTimeByJs(): Number {
        // The returned number comes straight from the base class; its unit is not set here.
        return this.getLiveTime();
    }

    // ==================== 定时器管理方法 ====================

    /**
     * 启动系统定时任务
     *
     * 每隔指定的间隔时间后执行一次回调。
     *
     * @param intervalSeconds 时间间隔（单位：秒）
     * @param callback 定时执行的回调函数
     */
    open fun onStartCSystemTimerByJs(intervalSeconds: Number, callback: UTSCallback) {
        // The timer callback takes no arguments, so the cached wrapper is a zero-parameter
        // function that invokes the JS callback with none.
        val fn = if (callback.fnJS != null) {
            callback.fnJS
        } else {
            callback.fnJS = fun() {
                callback.invoke()
            }
            callback.fnJS
        }
        // intervalSeconds is forwarded untouched; for example, 30 reaches onStartCSystemTimer as
        // 30, and any range check lives there.
        this.onStartCSystemTimer(intervalSeconds, fn as () -> Unit);
    }

    /**
     * 停止系统定时任务
     */
    open fun cancelCSystemTimerByJs() {
        this.cancelCSystemTimer();
    }

    /**
     * 清除所有c定时器
     */
    open fun clearAllCTimerByJs() {
        this.clearAllCTimer();
    }

    /**
     * 启动闹钟定时任务
     *
     * @param startTime 开始时间
     * @param interval 时间间隔
     * @param callback 定时执行的回调函数
     */
    open fun startAleraTaskByJs(startTime: Number, interval: Number, callback: UTSCallback) {
        // This is the same zero-argument wrapper as the system timer. Passing one UTSCallback to
        // both methods gives the base class a single shared function object.
        val fn = if (callback.fnJS != null) {
            callback.fnJS
        } else {
            callback.fnJS = fun() {
                callback.invoke()
            }
            callback.fnJS
        }
        // startTime and interval are passed as raw Numbers with no unit conversion or validation.
        this.startAleraTask(startTime, interval, fn as () -> Unit);
    }

    /**
     * 停止闹钟定时任务
     */
    open fun cancleAleraTaskByJs() {
        this.cancleAleraTask();
    }

    // ==================== 标准化权限接口 ====================

    /**
     * 检查单个权限状态
     *
     * @param permission 权限类型字符串
     * @returns 权限状态信息对象
     *
     * 使用示例：
     * ```typescript
     * const result = keepLive.checkPermissionByJs('android.permission.ACCESS_FINE_LOCATION');
     * console.log('定位权限状态:', result);
     * ```
     */
    open fun checkPermissionByJs(permission: String): PermissionStatus {
        return this.checkPermission(permission);
    }

    /**
     * 请求单个权限
     *
     * @param permission 权限类型字符串
     * @param callback 权限请求结果的回调函数，返回布尔值表示是否授权成功
     *
     * 使用示例：
     * ```typescript
     * keepLive.requestPermissionByJs('android.permission.ACCESS_FINE_LOCATION', (granted) => {
     *   console.log('定位权限请求结果:', granted);
     * });
     * ```
     */
    open fun requestPermissionByJs(permission: String, callback: UTSCallback?) {
        // A null callback skips wrapping entirely, so the base method receives null instead of a
        // listener.
        val fn = if (callback == null) {
            null
        } else {
            val fnJS = if (callback.fnJS != null) {
                callback.fnJS
            } else {
                callback.fnJS = fun(granted: Boolean) {
                    callback.invoke(granted)
                }
                callback.fnJS
            }
            // Only reached for a non-null callback; the cast assumes the cached function takes one
            // Boolean.
            fnJS as (granted: Boolean) -> Unit
        }
        // The permission string is forwarded as given, for example
        // 'android.permission.ACCESS_FINE_LOCATION'.
        this.requestPermission(permission, fn);
    }

    /**
     * 检查多个权限状态
     *
     * @param permissions 权限类型数组
     * @returns 权限状态映射对象，键为权限类型，值为权限状态信息
     */
    open fun hasPermissionsByJs(permissions: UTSArray<String>): UTSJSONObject {
        // The whole UTSArray is forwarded; the returned UTSJSONObject is built by the base class
        // and handed back unchanged.
        return this.hasPermissions(permissions);
    }

    /**
     * 请求多个权限
     *
     * @param permissions 权限类型数组
     * @param callback 权限请求结果的回调函数，返回结果对象
     */
    open fun requestPermissionsByJs(permissions: UTSArray<String>, callback: UTSCallback?) {
        val fn = if (callback == null) {
            null
        } else {
            val fnJS = if (callback.fnJS != null) {
                callback.fnJS
            } else {
                // This wrapper passes the PermissionRequestResult object itself to JS, not a
                // Boolean, so a callback cached by requestPermissionByJs cannot be reused here.
                callback.fnJS = fun(result: PermissionRequestResult) {
                    callback.invoke(result)
                }
                callback.fnJS
            }
            fnJS as (result: PermissionRequestResult) -> Unit
        }
        this.requestPermissions(permissions, fn);
    }

    /**
     * 打开权限设置页面
     */
    open fun openPermissionSettingsByJs() {
        this.openPermissionSettings();
    }

    // ==================== 电池优化相关方法 ====================

    /**
     * 打开电池优化设置页面
     */
    open fun openBatteryOptimizationSettingsByJs() {
        this.openBatteryOptimizationSettings();
    }

    // ==================== 应用设置相关方法 ====================

    /**
     * 打开应用详细设置页面
     */
    open fun openAppSettingsByJs() {
        this.openAppSettings();
    }

    // ==================== 位置设置相关方法 ====================

    /**
     * 打开位置设置页面
     */
    open fun openLocationSettingsByJs() {
        this.openLocationSettings();
    }

    // ==================== 定位相关方法 ====================

    /**
     * 设置定位配置参数
     *
     * 配置定位的优先级、更新间隔和最小距离等参数。
     */
    open fun setLocationConfigByJs(config: LocationConfigJSONObject) {
        // Copies exactly three fields (priority, interval and minDistance) from the JSON-backed
        // object into a new LocationConfig; other properties on the input are not carried over.
        this.setLocationConfig(LocationConfig(
            priority = config.priority,
            interval = config.interval,
            minDistance = config.minDistance
        ));
    }

    /**
     * 启动持续定位监听
     *
     * @param callback 位置更新回调
     * @param errorCallback 定位错误回调，可为空
     */
    open fun startLocationUpdatesByJs(callback: UTSCallback, errorCallback: UTSCallback?) {
        // The success and error callbacks are wrapped independently, each cached on its own
        // UTSCallback. They should therefore be two distinct callback objects, since their
        // parameter types differ.
        val fnJS = if (callback.fnJS != null) {
            callback.fnJS
        } else {
            callback.fnJS = fun(location: LocationInfo) {
                callback.invoke(location)
            }
            callback.fnJS
        }
        // A null errorCallback yields a null errorFn, so the base class gets no error listener.
        val errorFn = if (errorCallback == null) {
            null
        } else {
            val errorFnJS = if (errorCallback.fnJS != null) {
                errorCallback.fnJS
            } else {
                errorCallback.fnJS = fun(error: String) {
                    errorCallback.invoke(error)
                }
                errorCallback.fnJS
            }
            errorFnJS as (error: String) -> Unit
        }
        // Both casts happen at this call site; the location wrapper receives LocationInfo objects
        // and forwards them to JS as is.
        this.startLocationUpdates(
            fnJS as (location: LocationInfo) -> Unit,
            errorFn
        );
    }

    /**
     * 停止持续定位监听
     */
    open fun stopLocationUpdatesByJs() {
        this.stopLocationUpdates();
    }

    /**
     * 获取最后已知位置
     */
    open fun getLastKnownLocationByJs(): LocationInfo? {
        // Nullable: null is passed back to JS whenever the base class has no last known location.
        return this.getLastKnownLocation();
    }

    /**
     * 检查系统定位服务是否开启
     */
    open fun isLocationEnabledByJs(): Boolean {
        return this.isLocationEnabled();
    }

    /**
     * 请求定位权限
     */
    open fun requestLocationPermissionByJs() {
        this.requestLocationPermission();
    }

    // ==================== 网络状态监听相关方法 ====================

    /** 设置网络状态监听回调 */
    open fun onNetworkStatusChangeByJs(callback: UTSCallback) {
        // A Boolean wrapper is cached on callback.fnJS like the other listeners; the value reports
        // connectivity as supplied by the base class.
        val fn = if (callback.fnJS != null) {
            callback.fnJS
        } else {
            callback.fnJS = fun(isConnected: Boolean) {
                callback.invoke(isConnected)
            }
            callback.fnJS
        }
        this.onNetworkStatusChange(fn as (isConnected: Boolean) -> Unit);
    }

    // ==================== 调试日志控制方法 ====================

    /**
     * 设置调试日志开启状态
     *
     * @param enabled 是否开启调试日志
     */
    open fun setDebugLogEnabledByJs(enabled: Boolean) {
        // Forwarded directly; isDebugLogEnabledByJs reads the state back from the base class
        // rather than from any field here.
        this.setDebugLogEnabled(enabled);
    }

    /**
     * 获取调试日志开启状态
     *
     * @returns 是否开启调试日志
     */
    open fun isDebugLogEnabledByJs(): Boolean {
        return this.isDebugLogEnabled();
    }

    // ==================== 定位轮询方法 ====================

    /**
     * 设置定位轮询间隔
     *
     * @param intervalMs 轮询间隔时间（毫秒）
     */
    open fun setLocationPollingIntervalByJs(intervalMs: Number) {
        // intervalMs is passed through as a JS Number; for example, 5000 arrives as 5000 with no
        // clamping here.
        this.setLocationPollingInterval(intervalMs);
    }

    /**
     * 获取定位轮询间隔
     *
     * @returns 当前轮询间隔时间（毫秒）
     */
    open fun getLocationPollingIntervalByJs(): Number {
        // Returns the base class value. After setLocationPollingIntervalByJs(5000) it reports
        // whatever the base stored, which need not be 5000 if the base adjusts its input.
        return this.getLocationPollingInterval();
    }
}

/*
 * Loops a raw resource while enabled and holds at most one MediaPlayer. start() does nothing when
 * music is disabled or a player already exists. stop() releases the player, so the next start()
 * builds a new one from the current config.
 */
package uts.sdk.modules.cyKeepalive

import android.content.Context
import android.media.MediaPlayer
import io.dcloud.uts.console

/**
 * 后台音乐：循环播放 raw 资源以保持进程活跃
 */
internal class MusicManager(private val context: Context) {
	private val config: MusicConfig = createDefaultMusicConfig()
	private var player: MediaPlayer? = null

	fun start() {
		if (!config.enabled || player != null) {
			return
		}
		try {
			// getIdentifier gives 0 for an unknown name and create gives null on failure; both
			// cases are only logged and leave player null.
			val resId = context.resources.getIdentifier(config.resId, "raw", context.packageName)
			val created = if (resId != 0) MediaPlayer.create(context, resId) else null
			if (created == null) {
				console.log("cy-Keepalive: 无法播放背景音乐 " + config.resId)
				return
			}
			created.setLooping(true)
			created.setVolume(config.volume.toFloat(), config.volume.toFloat())
			created.start()
			// player is set only after playback started, so a failed attempt can be retried by
			// calling start() again.
			player = created
		} catch (e: Exception) {
			console.log("cy-Keepalive: 播放背景音乐失败: " + e.message)
		}
	}

	fun stop() {
		player?.stop()
		player?.release()
		player = null
	}

	fun setEnabled(enabled: Boolean) {
		// Only start() reads this flag; disabling does not stop a track that is already playing.
		config.enabled = enabled
	}

	/**
	 * 音量 0 ~ 1，正在播放时立即生效
	 */
	fun setVolume(vol: Number) {
		config.volume = vol
		player?.setVolume(vol.toFloat(), vol.toFloat())
	}

	fun setResId(resId: String) {
		config.resId = resId
	}
}

/*
 * Toggles playback on each click. With no player it starts asynchronous preparation and plays when
 * ready; otherwise it stops. Completion, an error or a second click each release the player and
 * clear the icon's selection.
 */
package net.torberex.library.base.widgets.record

import android.content.Context
import android.media.MediaPlayer
import android.view.View
import android.widget.ImageView

/**
 * 点击播放语音（本地文件或网址），再次点击停止；播放时语音图标为选中状态
 */
class VoiceRecordPlayClickListener(
    context: Context,
    private val path: String,
    private val voiceIcon: ImageView,
    id: String
) : View.OnClickListener {

    private var player: MediaPlayer? = null

    override fun onClick(v: View?) {
        if (player != null) {
            stopPlayVoice()
            return
        }
        player = MediaPlayer().apply {
            try {
                setDataSource(path)
            } catch (e: Exception) {
                release()
                // A bad source releases the player and returns from onClick, leaving player null
                // and the icon unselected.
                return
            }
            setOnPreparedListener { it.start() }
            setOnCompletionListener { stopPlayVoice() }
            setOnErrorListener { _, _, _ ->
                stopPlayVoice()
                true
            }
            prepareAsync()
        }
        voiceIcon.isSelected = true
    }

    fun stopPlayVoice() {
        player?.release()
        player = null
        voiceIcon.isSelected = false
    }
}

/*
 * Records AMR_NB audio into a new cache file while the button is held. ACTION_DOWN starts the
 * MediaRecorder, and ACTION_UP or ACTION_CANCEL stops it and reports the file path and the whole
 * seconds recorded. Every file started stays in files until clearCache deletes them all.
 */
package net.torberex.library.base.widgets.record

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.media.MediaRecorder
import android.util.AttributeSet
import android.view.MotionEvent
import androidx.appcompat.widget.AppCompatButton
import androidx.core.content.ContextCompat
import java.io.File

/**
 * 按住录音、松开结束的按钮；没有录音权限时交给权限检查回调
 */
class RecordButton @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    AppCompatButton(context, attrs) {

    private var onFinishedRecord: ((audioPath: String, audioTimeLength: Int) -> Unit)? = null
    private var checkRecordPermission: (() -> Unit)? = null
    private var recorder: MediaRecorder? = null
    private var normalText: CharSequence = ""
    private var startTime = 0L
    private val files = ArrayList<File>()

    fun setOnFinishedRecordListener(listener: (audioPath: String, audioTimeLength: Int) -> Unit) {
        onFinishedRecord = listener
    }

    fun setCheckRecordPermissionListener(listener: () -> Unit) {
        checkRecordPermission = listener
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.action) {
            MotionEvent.ACTION_DOWN -> startRecord()
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> stopRecord()
        }
        // Returning true for every event keeps the UP or CANCEL of the same gesture coming to this
        // view.
        return true
    }

    private fun startRecord() {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            checkRecordPermission?.invoke()
            return
        }
        val file = File(context.cacheDir, "voice_${System.currentTimeMillis()}.amr")
        // The file is listed before recording starts, so clearCache also removes it when prepare
        // or start fails.
        files += file
        recorder = MediaRecorder().apply {
            setAudioSource(MediaRecorder.AudioSource.MIC)
            setOutputFormat(MediaRecorder.OutputFormat.AMR_NB)
            setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB)
            setOutputFile(file.absolutePath)
            try {
                prepare()
                start()
            } catch (e: Exception) {
                release()
                // This return leaves startRecord itself, so recorder is not assigned and the
                // release that follows finds nothing to stop.
                return
            }
        }
        startTime = System.currentTimeMillis()
        normalText = text
        text = "松开 结束"
    }

    private fun stopRecord() {
        val r = recorder ?: return
        // Cleared before stopping, so a second UP or CANCEL for the same press returns at once.
        recorder = null
        val stopped = runCatching { r.stop() }.isSuccess // 松开太快时没有录到数据
        r.release()
        text = normalText
        // The duration is truncated, so a 2900 ms press gives 2; a failed stop skips the callback.
        if (stopped) onFinishedRecord?.invoke(files.last().absolutePath, ((System.currentTimeMillis() - startTime) / 1000).toInt())
    }

    /** 删除录下的文件 */
    fun clearCache() {
        files.forEach { it.delete() }
        files.clear()
    }
}

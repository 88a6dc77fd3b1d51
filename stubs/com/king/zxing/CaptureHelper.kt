// Stand-in for zxing-lite 1.x (com.king.zxing.CaptureHelper). This host has no camera feed: a frame
// (Bitmap) handed to onFrame() is decoded with zxing core and the text goes to the callback; when the
// callback does not take it (returns false) the activity finishes with it as "SCAN_RESULT".
package com.king.zxing

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.view.MotionEvent
import android.view.SurfaceView
import android.view.View
import com.king.zxing.camera.CameraManager
import com.king.zxing.util.CodeUtils

class CaptureHelper(
    private val activity: Activity,
    private val surfaceView: SurfaceView,
    private val viewfinderView: ViewfinderView,
    private val ivTorch: View?
) {
    private var callback: OnCaptureCallback? = null
    private val cameraManager = CameraManager(activity)

    fun setOnCaptureCallback(callback: OnCaptureCallback) = apply { this.callback = callback }

    fun getCameraManager() = cameraManager

    fun onCreate() {
        ivTorch?.setOnClickListener {
            it.isSelected = !it.isSelected
            cameraManager.setTorch(it.isSelected)
        }
    }

    fun onResume() {
        viewfinderView.invalidate()
    }

    fun onPause() {
        if (ivTorch?.isSelected == true) {
            ivTorch.isSelected = false
            cameraManager.setTorch(false)
        }
    }

    fun onDestroy() {
        callback = null
    }

    fun onTouchEvent(event: MotionEvent?) = false

    /** Decodes one frame; returns whether it held a code. */
    fun onFrame(frame: Bitmap): Boolean {
        val result = CodeUtils.parseCode(frame) ?: return false
        onResult(result)
        return true
    }

    fun onResult(result: String) {
        if (callback?.onResultCallback(result) == true) return
        activity.setResult(Activity.RESULT_OK, Intent().putExtra("SCAN_RESULT", result))
        activity.finish()
    }
}

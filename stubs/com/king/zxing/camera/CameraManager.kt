// Stand-in for zxing-lite 1.x (com.king.zxing.camera.CameraManager): the torch, through the system camera service.
package com.king.zxing.camera

import android.content.Context

class CameraManager(private val context: Context) {
    fun setTorch(on: Boolean) {
        val cm = context.getSystemService(Context.CAMERA_SERVICE) as android.hardware.camera2.CameraManager
        cm.cameraIdList.firstOrNull()?.let { cm.setTorchMode(it, on) }
    }
}

/*
 * Scanner screen built around CaptureHelper, which is created in initView from the layout's
 * surface, viewfinder and torch views. Every lifecycle and touch callback is forwarded to the
 * helper with `!!`, so initView has to run first. A gallery button starts an image pick; a
 * successful pick is returned unchanged to the caller as RESULT_OK, and the screen closes.
 */
package com.daltario.ecg.ui.scan

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.provider.MediaStore
import android.view.MotionEvent

import com.gyf.immersionbar.ImmersionBar
import com.king.zxing.CaptureHelper
import com.king.zxing.OnCaptureCallback
import com.king.zxing.camera.CameraManager
import com.lxj.androidktx.core.click

import kotlinx.android.synthetic.main.activity_scanner.*

import net.torberex.library.base.ui.BaseActivity

import com.daltario.ecg.R

class ScannerActivity: BaseActivity(), OnCaptureCallback {
    private var mCaptureHelper: CaptureHelper? = null
    /**
     * Identifies the gallery pick when onActivityResult checks its request code.
     */
    val REQUEST_CODE_PHOTO = 0x02
    companion object {
        const val KEY_RESULT = "SCAN_RESULT"
    }
    override fun getLayoutId(): Int {
        return R.layout.activity_scanner
    }

    override fun initView(savedInstanceState: Bundle?) { // 初始化 CaptureHelper
        // The helper must exist before initData and the lifecycle overrides run, because they all
        // depend on it.
        mCaptureHelper = CaptureHelper(this, surfaceView, viewfinderView, ivTorch)
        mCaptureHelper?.setOnCaptureCallback(this)
        mCaptureHelper?.onCreate()
        initData()
    }

    override fun initBeforeSetView() {
        ImmersionBar.with(this)
            .transparentStatusBar()
            .statusBarDarkFont(false)
            .navigationBarColor(R.color.colorNavigation)
            .init()
    }

    /**
     * Returns false for every decoded result without reading it.
     */
    override fun onResultCallback(result: String) = false


    private fun initData() {
        ivBitmap.click {
            // The intent targets the external image store and is limited to image MIME types.
            val intent = Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
            intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*")
            startActivityForResult(intent, REQUEST_CODE_PHOTO)
        }

        backBtn.click {
            finish()
        }
    }


    @Deprecated("")
    fun getCameraManager(): CameraManager {
        // Throws if called before initView has created the helper.
        return mCaptureHelper!!.getCameraManager()
    }

    fun getCaptureHelper(): CaptureHelper? {
        return mCaptureHelper
    }

    override fun onResume() {
        super.onResume()
        mCaptureHelper!!.onResume()
    }

    override fun onPause() {
        super.onPause()
        mCaptureHelper!!.onPause()
    }


    override fun onDestroy() {
        super.onDestroy()
        mCaptureHelper!!.onDestroy()
    }


    override fun onTouchEvent(event: MotionEvent?): Boolean {
        // The event goes to the helper first, then the default handling decides the return value.
        mCaptureHelper!!.onTouchEvent(event)
        return super.onTouchEvent(event)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A cancelled pick or any other request code is ignored, and the scanner stays open.
        if (resultCode != Activity.RESULT_OK || requestCode != REQUEST_CODE_PHOTO) return
        // The picked image's intent is passed back as is. No decoding of the image happens in this
        // screen.
        setResult(Activity.RESULT_OK, data)
        finish()
    }
}

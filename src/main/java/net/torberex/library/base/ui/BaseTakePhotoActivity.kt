/*
 * Base activity for picking images: an action sheet lets the user take a photo or choose from the
 * gallery through PictureSelector, and both return on CHOOSE_REQUEST. onActivityResult maps each
 * returned LocalMedia to one file path and passes a non-empty list to the subclass's takeSuccs.
 * onDestroy clears the picker's cache directory when write permission is held.
 */
package net.torberex.library.base.ui

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo

import com.bigkoo.alertview.AlertView
import com.luck.picture.lib.PictureSelector
import com.luck.picture.lib.config.PictureConfig
import com.luck.picture.lib.config.PictureMimeType
import com.luck.picture.lib.entity.LocalMedia
import com.luck.picture.lib.permissions.PermissionChecker
import com.luck.picture.lib.tools.PictureFileUtils

import java.io.File

abstract class BaseTakePhotoActivity : BaseActivity() {

    protected fun showAlertView(max: Int = 1) {
        AlertView("选择图片", "", "取消", null, arrayOf("拍照", "相册"),
                this, AlertView.Style.ActionSheet) { _, position ->
            when (position) {
                0 -> {
                    showCamera()
                }

                1 -> {
                    showGallery(max)
                }
            }
        }.show()
    }

    protected fun showCamera() {
        PictureSelector.create(this)
                .openCamera(PictureMimeType.ofImage())
                .loadImageEngine(GlideEngine.createGlideEngine())
                .imageFormat(".png")
                .compress(true)
                .compressQuality(80)
                .minimumCompressSize(500)
                .forResult(PictureConfig.CHOOSE_REQUEST)
    }

    protected fun showGallery(max: Int) {
        PictureSelector.create(this)
                .openGallery(PictureMimeType.ofImage())
                .loadImageEngine(GlideEngine.createGlideEngine())
                .isWeChatStyle(true)
                .maxSelectNum(max)
                .imageFormat(".png")
                .minSelectNum(1)
                .imageSpanCount(4)
                .isReturnEmpty(false)
                .setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)
                .selectionMode(if (max > 1) PictureConfig.MULTIPLE else PictureConfig.SINGLE)
                .isSingleDirectReturn(true)
                .isCamera(false)
                .isZoomAnim(true)
                .compress(true)
                .compressQuality(80)
                .synOrAsy(true)
                .cutOutQuality(90)
                .minimumCompressSize(500)//? 全局小于500kb不压缩
                .forResult(PictureConfig.CHOOSE_REQUEST)
    }


    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Cancelled or failed results are dropped before any path is read.
        if (resultCode != Activity.RESULT_OK) return
        when (requestCode) {
            PictureConfig.CHOOSE_REQUEST, PictureConfig.REQUEST_CAMERA -> {
                PictureSelector.obtainMultipleResult(data).apply {
                    ArrayList<String>().let {
                        forEach { media ->
                            it.add(getFinalPath(media))
                        }
                        // takeSuccs is never called with an empty list.
                        if (it.isNotEmpty()) {
                            takeSuccs(it)
                        }
                    }
                }
            }
        }
    }

    private fun getFinalPath(media: LocalMedia): String {
        // The path is chosen in this order: a non-empty androidQToPath first, then a compressed
        // file that still exists, then the cut path for cropped media, then the original path. For
        // example, cropped media marked compressed whose compress file is missing yields cutPath.
        if (!media.androidQToPath.isNullOrEmpty()) {
            return media.androidQToPath
        }
        var compress = media.isCompressed && File(media.compressPath).exists()
        return if (media.isCut) if (compress) media.compressPath else media.cutPath else if (compress) media.compressPath else media.path
    }

    override fun onDestroy() {
        // Without write permission the cache is not cleared; permission is requested with request
        // code 1 instead.
        if (PermissionChecker.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            PictureFileUtils.deleteAllCacheDirFile(this)
        } else PermissionChecker.requestPermissions(this, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), 1)
        super.onDestroy()
    }

    abstract fun takeSuccs(images: MutableList<String>)
}

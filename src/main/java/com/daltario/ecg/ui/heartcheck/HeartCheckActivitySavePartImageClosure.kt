/*
 * Runs in an Anko async context to write the ECG section bitmap as ecg_part.png, into the external
 * cache directory or into the internal cache when there is none. It then dismisses the activity's
 * loading dialog on the UI thread and opens EcgPartActivity with the saved file's path.
 */
package com.daltario.ecg.ui.heartcheck

import android.graphics.Bitmap
import com.blankj.utilcode.util.ImageUtils
import com.daltario.ecg.ui.heartcheck.ecg.EcgPartActivity
import java.io.File
import org.jetbrains.anko.AnkoAsyncContext
import org.jetbrains.anko.startActivity

internal class HeartCheckActivitySavePartImageClosure(private val activity: HeartCheckActivity, private val bitmap: Bitmap) : (AnkoAsyncContext<HeartCheckActivity>) -> Unit {

    override fun invoke(asyncContext: AnkoAsyncContext<HeartCheckActivity>) {
        //存到本地
        val imagePath =
            if (activity.externalCacheDir == null) { //未安装SD卡
                activity.cacheDir.path + File.separator
            } else {
                activity.externalCacheDir!!.path + File.separator
            }
        ImageUtils.save(
            bitmap, imagePath + "ecg_part.png", Bitmap.CompressFormat.PNG
        )
        activity.runOnUiThread {
            activity.loading.dismiss()
        }
        activity.startActivity<EcgPartActivity>(
            "imagePath" to imagePath + "ecg_part.png"
        )
    }
}

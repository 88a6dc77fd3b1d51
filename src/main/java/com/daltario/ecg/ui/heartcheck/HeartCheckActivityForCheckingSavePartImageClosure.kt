/*
 * Saves the given bitmap as a PNG in the activity's external cache directory, or in its internal
 * cache when that is null. It then dismisses the loading dialog on the UI thread and opens
 * EcgPartActivity with the saved path.
 */
package com.daltario.ecg.ui.heartcheck

import android.graphics.Bitmap
import com.blankj.utilcode.util.ImageUtils
import com.daltario.ecg.ui.heartcheck.ecg.EcgPartActivity
import java.io.File
import org.jetbrains.anko.AnkoAsyncContext
import org.jetbrains.anko.internals.AnkoInternals

//异步保存心电截图到本地
internal class HeartCheckActivityForCheckingSavePartImageClosure(
    val checking: HeartCheckActivityForChecking,
    val bitmap: Bitmap
) : (AnkoAsyncContext<HeartCheckActivityForChecking>) -> Unit {
    override fun invoke(asyncContext: AnkoAsyncContext<HeartCheckActivityForChecking>) {
        val parent =
            if (checking.externalCacheDir == null) checking.cacheDir.path + File.separator
            else checking.externalCacheDir!!.path + File.separator

        // The file name is fixed, so each save overwrites the previous capture.
        val savePath = parent + "ecg_part.png"
        ImageUtils.save(bitmap, savePath, Bitmap.CompressFormat.PNG)
        checking.runOnUiThread {
            checking.loading.dismiss()
        }
        // The saved file path is passed to EcgPartActivity as the extra named imagePath.
        AnkoInternals.internalStartActivity(
            checking,
            EcgPartActivity::class.java,
            arrayOf("imagePath" to savePath)
        )
    }

}

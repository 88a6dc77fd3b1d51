/*
 * Finishes a static ECG recording. It builds the ECG bytes on a background dispatcher, then on the
 * main thread writes them to a cache file, stores the file length in shared preferences, shows an
 * upload dialog and sends the file. Success clears the pending static-ECG state and preference
 * entry and opens the report list in MainActivity. Failure clears the same service state and asks
 * the server about the file. The dialog is shared with both callbacks through an AtomicReference.
 */
package com.daltario.ecg.service

import android.content.Intent
import android.os.Build
import android.view.WindowManager

import com.blankj.utilcode.util.FileIOUtils
import com.blankj.utilcode.util.LogUtils
import com.lxj.androidktx.core.putInt
import com.lxj.androidktx.core.remove
import com.lxj.androidktx.core.runOnUIThread
import com.lxj.androidktx.core.sp
import com.lxj.androidktx.core.toast
import com.daltario.ecg.api.Apis
import com.daltario.ecg.api.RxSubscriber
import com.daltario.ecg.ui.main.MainActivity
import com.daltario.ecg.ui.main.StaticEcgUtil
import com.trello.rxlifecycle3.android.lifecycle.kotlin.bindToLifecycle

import java.io.File
import java.util.concurrent.atomic.AtomicReference

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import net.torberex.library.base.app.AppManager
import net.torberex.library.base.widgets.loading.LoadingDialog

internal class BleDataServiceStaticEcgUploadClosure(
    private val service: BleDataService
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // The background closure fills this reference. It is read only after that withContext
        // returns, so the bytes are complete by then.
        val ecgBytes = AtomicReference<ByteArray?>()
        // Produces the static ECG bytes off the main thread
        withContext(Dispatchers.Default, BleDataServiceStaticEcgBytesClosure(ecgBytes))
        withContext(Dispatchers.Main) {
            val path = service.getCachePath() + File.separator +
                StaticEcgUtil.fileName + ".ecg"
            LogUtils.i("filePath" + path)
            val ecgFile = File(path)
            LogUtils.i("静态心电-----开始生成文件")
            // The true argument appends, so an existing file with this name is extended rather
            // than replaced.
            FileIOUtils.writeFileFromBytesByStream(ecgFile, ecgBytes.get(),
                true)
            LogUtils.i("静态心电-----开始生成文件---完成")
            sp().apply {
                putInt(StaticEcgUtil.fileName,
                    StaticEcgUtil.getFileLength())
            }
            val loadingDialog = AtomicReference<LoadingDialog?>()
            // With an activity on the stack the dialog attaches to the current one. Otherwise it
            // is built on the service context and needs an overlay window type, because a service
            // has no activity window.
            if (AppManager.getInstance().count() > 0) {
                loadingDialog.set(LoadingDialog.Builder(AppManager.getInstance().currentActivity()).setTipWord("正在上传").create())
                loadingDialog.get()?.setCanceledOnTouchOutside(false)
            } else {
                loadingDialog.set(LoadingDialog.Builder(service).setTipWord("正在上传").create())

                // From Android O, apps must use TYPE_APPLICATION_OVERLAY instead of
                // TYPE_SYSTEM_ALERT.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    loadingDialog.get()?.window!!.setType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY)
                } else {
                    loadingDialog.get()?.window!!.setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT)
                }
            }
            loadingDialog.get()?.show()
            // Both outcome handlers reset diffTime to -1 and clear staticEcgJob.
            Apis.updateStaticEcg(StaticEcgUtil.fileName, ecgFile, service.diffTime.toInt())
                .bindToLifecycle(service)
                .subscribe(object : RxSubscriber<String>(service) {
                    override fun onSucc(t: String) {
                        runOnUIThread {
                            // Errors from dismiss are ignored, and the reference is emptied either
                            // way.
                            try {
                                loadingDialog.get()?.apply {
                                    if (isShowing) {
                                        dismiss()
                                    }
                                }
                            } catch (e: Exception) {

                            } finally {
                                loadingDialog.set(null)
                            }
                        }
                        super.onSucc(t)
                        service.diffTime = -1
                        BleDataService.staticEcgJob = null
                        sp().apply {
                            remove(StaticEcgUtil.fileName)
                        }
                        // A service context needs NEW_TASK to start an activity. CLEAR_TOP brings
                        // back an existing MainActivity, and the extra asks it for the static
                        // report list.
                        val intent = Intent(service, MainActivity::class.java)
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                        intent.putExtra("toStaticReportList", true)
                        service.startActivity(intent)
                        runOnUIThread { service.toast("静态心电上传完成，请到我的报告申请医生分析") }
                    }

                    override fun onFail(code: Int, msg: String) {
                        runOnUIThread(BleDataServiceDismissUploadDialogClosure(loadingDialog))
                        service.diffTime = -1
                        BleDataService.staticEcgJob = null
                        // The server's answer about this file name goes to the status subscriber,
                        // with the service passed along.
                        Apis.findDeviceFile(StaticEcgUtil.fileName)
                            .bindToLifecycle(service)
                            .subscribe(BleDataServiceStaticEcgFileStatusSubscriber(service))
                    }
                })
        }

        LogUtils.i("静态心电----完成")
    }
}

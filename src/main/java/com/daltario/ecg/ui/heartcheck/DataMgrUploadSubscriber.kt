/*
 * After a successful upload, clears the saved file preference and returns to the main screen,
 * flagged to open the static report list. It then tells the user the upload is complete.
 */
package com.daltario.ecg.ui.heartcheck

import android.content.Context
import android.content.Intent
import com.lxj.androidktx.core.remove
import com.lxj.androidktx.core.sp
import com.lxj.androidktx.core.toast
import com.daltario.ecg.api.RxSubscriber
import com.daltario.ecg.ui.main.MainActivity
import com.daltario.ecg.ui.main.StaticEcgUtil

internal class DataMgrUploadSubscriber(
    private val fragment: DataMgrFragment,
    context: Context
) : RxSubscriber<String>(context) {

    override fun onSucc(t: String) {
        super.onSucc(t)
        // Removes the stored entry under the key held in StaticEcgUtil.fileName.
        sp().remove(StaticEcgUtil.fileName)
        val intent = Intent(fragment.requireContext(), MainActivity::class.java)
        // NEW_TASK with CLEAR_TOP brings an existing MainActivity forward and finishes the
        // activities above it.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        intent.putExtra("toStaticReportList", true)
        fragment.startActivity(intent)
        fragment.toast("静态心电上传完成，请到我的报告申请医生分析")
    }
}

/*
 * Shows a bottom popup telling the user how many consultation service uses they have left, with
 * the count taken from times. Cancel finishes the host activity and closes the popup. OK runs
 * callback, then closes the popup.
 */
package com.daltario.ecg.ui.pop

import android.view.View
import android.widget.ImageView
import android.widget.TextView

import com.lxj.androidktx.core.appendColorSpan
import com.lxj.xpopup.core.BottomPopupView
import com.daltario.ecg.R

import net.torberex.library.base.ui.BaseActivity

class FinishDocDialog(
    private val times: String,
    private val activity: BaseActivity,
    private val callback: ()->Unit
) : BottomPopupView(activity), View.OnClickListener {


    override fun initPopupContent() {
        super.initPopupContent()
        popupContentView.findViewById<ImageView>(R.id.imgCancle).setOnClickListener(this)
        popupContentView.findViewById<ImageView>(R.id.imgOk).setOnClickListener(this)
        // The count gets its own color between two runs of gray text; -0x99999a is the ARGB int
        // 0xFF666666 and -0x79fd4 is 0xFFF8602C.
        findViewById<TextView>(R.id.textInfo).appendColorSpan("您还有", -0x99999a)
            .appendColorSpan(times, -0x79fd4)
            .appendColorSpan("次问诊服务权益", -0x99999a)
    }

    override fun getImplLayoutId(): Int {
        return R.layout.pop_finish_doc
    }

    override fun onClick(v: View) {
        when (v) {
            popupContentView.findViewById<ImageView>(R.id.imgCancle) -> {
                // Finishing the activity first means cancel leaves the whole screen, not just this
                // popup.
                activity.finish()
                dismiss()
            }
            popupContentView.findViewById<ImageView>(R.id.imgOk) -> {
                callback()
                dismiss()
            }
        }
    }
}

/*
 * Updates two home-screen indicators from the count reply. The unread marker is shown when
 * unreadnum is positive and hidden otherwise. The data button icon is chosen from devAllNum
 * together with unUploadNum.
 */
package com.daltario.ecg.ui.main

import android.content.Context
import android.view.View
import android.widget.ImageView

import com.lxj.androidktx.core.gone
import com.lxj.androidktx.core.visible
import com.daltario.ecg.R
import com.daltario.ecg.api.MsgCount
import com.daltario.ecg.api.RxSubscriber

class MainHomeFragmentGetMsgCountClosure(private val fragment: MainHomeFragment, activity: Context) : RxSubscriber<MsgCount>(activity) {
    override fun onSucc(t: MsgCount) {
        super.onSucc(t)
        if (t.unreadnum > 0) {
            fragment.view?.findViewById<View>(R.id.mMsgUnRead)?.visible()
        } else {
            fragment.view?.findViewById<View>(R.id.mMsgUnRead)?.gone()
        }

        // data button icon depends on whether there is any data and whether some is not uploaded yet
        if(t.devAllNum > 0){
            if(t.unUploadNum > 0){
                fragment.view?.findViewById<ImageView>(R.id.mDataMgrBtn)?.setImageResource(R.drawable.ic_main_need_update_btn)
            }else {
                fragment.view?.findViewById<ImageView>(R.id.mDataMgrBtn)?.setImageResource(R.drawable.ic_main_update_btn)
            }
        }else {
            fragment.view?.findViewById<ImageView>(R.id.mDataMgrBtn)?.setImageResource(R.drawable.no_info)
        }
    }
}

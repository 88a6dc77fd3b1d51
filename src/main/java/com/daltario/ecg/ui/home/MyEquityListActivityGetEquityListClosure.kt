/*
 * Fills the package summary on MyEquityListActivity from the equity list, which is requested after
 * the card query. Each entry's goodsType picks which text views receive its purchased and
 * remaining counts. Entries of other types are skipped, and a later entry of the same type
 * overwrites an earlier one. An empty list or a failed request hides the whole package section.
 */
package com.daltario.ecg.ui.home

import android.widget.LinearLayout
import android.widget.TextView
import com.lxj.androidktx.core.gone
import com.lxj.androidktx.core.visible
import com.daltario.ecg.R
import com.daltario.ecg.api.MyEquity
import com.daltario.ecg.api.RxSubscriber
import com.zhouyou.http.subsciber.IProgressDialog
import net.torberex.library.api.ApiResponse

/**
 * @Description: 查询服务套餐Api
 */
class MyEquityListActivityGetEquityListClosure internal constructor(
    private var activity: MyEquityListActivity,
    dialog: IProgressDialog?
) : RxSubscriber<MyEquity>(activity, dialog) {

    override fun onSuccFullData(t: ApiResponse<MyEquity>) {
        if (t.datas.isNotEmpty()){
            activity.findViewById<LinearLayout>(R.id.linTaocanInfo).visible()
            for (i in t.datas){
                when(i.goodsType){
                    "2" ->{
                        activity.findViewById<TextView>(R.id.textDtInfoTotal).text ="已购${i.dynamicSumTimes}次 | "
                        activity.findViewById<TextView>(R.id.textDtInfoLast).text ="剩余${i.number}次"
                    }
                    "5" ->{
                        activity.findViewById<TextView>(R.id.textJtInfoTotal).text ="已购${i.staticSumTimes}次 | "
                        activity.findViewById<TextView>(R.id.textJtInfoLast).text ="剩余${i.number}次"
                    }
                    "6" ->{
                        activity.findViewById<TextView>(R.id.textLastNum).text ="${i.totalTimes}次(剩余${i.number}次)"
                    }
                    "15" ->{
                        // A number of exactly 999999 shows the fixed label "不限次"; any other value,
                        // such as 3, shows "剩余3次".
                        activity.findViewById<TextView>(R.id.textZnbgTimes).text =(if (i.number==999999)"不限次" else "剩余${i.number}次")
                    }
                }
            }
        }else{
            activity.findViewById<LinearLayout>(R.id.linTaocanInfo).gone()
        }
    }

    /**
     * Unlike the card subscriber, this does not call super.onFail; it only hides the section.
     */
    override fun onFail(code: Int, msg: String) {
        activity.findViewById<LinearLayout>(R.id.linTaocanInfo).gone()
    }
}

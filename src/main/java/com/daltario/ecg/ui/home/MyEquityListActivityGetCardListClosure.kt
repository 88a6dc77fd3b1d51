/*
 * Receives the card-list result for MyEquityListActivity and switches its layout between a card
 * view and a non-member view, handing the cards to the activity's adapter. On success it may set
 * activity.goodsType to "46", which the upgrade-dialog subscriber reads to pick its dialog. Both
 * success and failure end by calling activity.getEquityList, so the package query always follows
 * this one.
 */
package com.daltario.ecg.ui.home

import android.view.View
import android.widget.LinearLayout
import com.lxj.androidktx.core.gone
import com.lxj.androidktx.core.visible
import com.daltario.ecg.R
import com.daltario.ecg.api.CardInfo
import com.daltario.ecg.api.RxSubscriber
import com.zhouyou.http.subsciber.IProgressDialog
import net.torberex.library.api.ApiResponse

/**
 * @Description: 查询服务卡列表Api
 */
class MyEquityListActivityGetCardListClosure internal constructor(
    private var activity: MyEquityListActivity,
    dialog: IProgressDialog?
) : RxSubscriber<CardInfo>(activity, dialog) {

    override fun onSuccFullData(t: ApiResponse<CardInfo>) {
        if (t.datas!=null&&t.datas.size>0){
            // Only the first card decides the upgrade banner: goodsType "46" with isUpgrade "1"
            // shows it, while isUpgrade "0" or any other goodsType hides it.
            if (t.datas!![0].goodsType.equals("46")){
                if (t.datas!![0].isUpgrade.equals("0")){
                    activity.findViewById<LinearLayout>(R.id.linUpVip).gone()
                }else{
                    activity.goodsType = "46"
                    activity.findViewById<LinearLayout>(R.id.linUpVip).visibility =View.VISIBLE
                    activity.findViewById<LinearLayout>(R.id.linUpVip).background = activity.resources.getDrawable(R.mipmap.xjkpkupdate)
                }
            }else{
                activity.findViewById<LinearLayout>(R.id.linUpVip).gone()
            }
            activity.findViewById<LinearLayout>(R.id.linVipQuanyi).visible()
            activity.findViewById<LinearLayout>(R.id.linNotvipInfo).gone()
            activity.adapter.setNewData(t.datas)
        }else{
            activity.findViewById<LinearLayout>(R.id.linUpVip).gone()
            activity.findViewById<LinearLayout>(R.id.linVipQuanyi).gone()
            activity.findViewById<LinearLayout>(R.id.linNotvipInfo).visible()
        }
        // Called after both branches, so the package section loads whether the card list was empty
        // or not.
        activity.getEquityList()
    }

    override fun onFail(code: Int, msg: String) {
        super.onFail(code, msg)
        activity.findViewById<LinearLayout>(R.id.linVipQuanyi).gone()
        activity.findViewById<LinearLayout>(R.id.linNotvipInfo).visible()
        activity.getEquityList()
    }
}

/*
 * Shows the upgrade-package dialog for MyEquityListActivity, choosing the dialog class by
 * activity.goodsType, which the card-list subscriber may set to "46". Each dialog's callback calls
 * activity.createOrder with the chosen item's goodsId and "1". Any other goodsType shows nothing.
 */
package com.daltario.ecg.ui.home

import com.lxj.xpopup.XPopup
import com.daltario.ecg.api.RxSubscriber
import com.daltario.ecg.api.UpdateVipList
import com.daltario.ecg.ui.pop.UpdatelPkVipDialog
import com.daltario.ecg.ui.pop.UpdatelVipDialog
import com.daltario.ecg.ui.pop.UpdatelYlVipDialog
import com.zhouyou.http.subsciber.IProgressDialog
import net.torberex.library.api.ApiResponse

/**
 * @Description: 查询升级套餐内容Api
 */
class MyEquityListActivityShowUpdateDialogClosure internal constructor(
    private var activity: MyEquityListActivity,
    dialog: IProgressDialog?
) : RxSubscriber<UpdateVipList>(activity, dialog) {

    override fun onSuccFullData(t: ApiResponse<UpdateVipList>) {
        // goodsType is read when the response arrives, so it reflects whatever the card-list
        // result last set.
        when(activity.goodsType){
            "21" ->{
                XPopup.Builder(activity).asCustom(UpdatelVipDialog(t.datas, activity) { it: UpdateVipList ->
                    activity.createOrder(it.goodsId,"1")
                }).show()
            }
            "22" ->{
                // This dialog receives only the first list entry, while the other two receive the
                // whole list.
                XPopup.Builder(activity).asCustom(UpdatelYlVipDialog(t.datas[0], activity) { it: UpdateVipList ->
                    activity.createOrder(it.goodsId,"1")
                }).show()
            }
            "46" ->{
                XPopup.Builder(activity).asCustom(UpdatelPkVipDialog(t.datas,activity) { it: UpdateVipList ->
                    activity.createOrder(it.goodsId,"1")
                }).show()
            }
        }

    }
}

package com.daltario.ecg.ui.inquiry

import android.widget.TextView
import com.lxj.androidktx.core.toDateString
import com.lxj.androidktx.widget.SuperLayout
import com.daltario.ecg.R

class InquiryOrderDetailActivityShowDetailClosure(val activity: InquiryOrderDetailActivity) :
    (InquiryOrderDetailActivity.InquiryOrderDetail) -> Unit {
    override fun invoke(it: InquiryOrderDetailActivity.InquiryOrderDetail) {
        activity.findViewById<TextView>(R.id.mHospitalNameTv).text = it.hospital
        activity.findViewById<SuperLayout>(R.id.mNameTv).rightTextView().text = it.name
        activity.findViewById<SuperLayout>(R.id.mSexTv).rightTextView().text = if (it.gender == "1") "男" else "女"
        activity.findViewById<SuperLayout>(R.id.mAgeTv).rightTextView().text = "${activity.order.age}岁"
        activity.findViewById<SuperLayout>(R.id.mPriceTv).rightTextView().text = "¥${it.amount}"
        activity.findViewById<SuperLayout>(R.id.mDateTv).rightTextView().text = it.createTime.toDateString()
        activity.findViewById<SuperLayout>(R.id.mOrderIdTv).rightTextView().text = it.orderId
        activity.findViewById<SuperLayout>(R.id.mStateTv).rightTextView().text = activity.order.statusStr
    }

}

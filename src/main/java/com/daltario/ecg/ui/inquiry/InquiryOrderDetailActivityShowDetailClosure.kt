/*
 * Fills the order detail screen from an InquiryOrderDetail by looking up each view on the given
 * activity. Age and status come from the activity's order property instead, so that property must
 * be set before this runs.
 */
package com.daltario.ecg.ui.inquiry

import android.widget.TextView
import com.lxj.androidktx.core.toDateString
import com.lxj.androidktx.widget.SuperLayout
import com.daltario.ecg.R

class InquiryOrderDetailActivityShowDetailClosure(val activity: InquiryOrderDetailActivity) :
    (InquiryOrderDetailActivity.InquiryOrderDetail) -> Unit {
    override fun invoke(detail: InquiryOrderDetailActivity.InquiryOrderDetail) {
        activity.findViewById<TextView>(R.id.mHospitalNameTv).text = detail.hospital
        activity.findViewById<SuperLayout>(R.id.mNameTv).rightTextView().text = detail.name
        // Only the string "1" shows 男; any other gender value shows 女.
        activity.findViewById<SuperLayout>(R.id.mSexTv).rightTextView().text = if (detail.gender == "1") "男" else "女"
        activity.findViewById<SuperLayout>(R.id.mAgeTv).rightTextView().text = "${activity.order.age}岁"
        activity.findViewById<SuperLayout>(R.id.mPriceTv).rightTextView().text = "¥${detail.amount}"
        activity.findViewById<SuperLayout>(R.id.mDateTv).rightTextView().text = detail.createTime.toDateString()
        activity.findViewById<SuperLayout>(R.id.mOrderIdTv).rightTextView().text = detail.orderId
        // The status shown is the one on the list item passed in, not a field of detail.
        activity.findViewById<SuperLayout>(R.id.mStateTv).rightTextView().text = activity.order.statusStr
    }

}

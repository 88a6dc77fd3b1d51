/*
 * Binds each InquiryOrder to one row of the order list. It fills in the patient, the doctor with
 * department, the price and the time. Whether orderStatus equals 1 decides both the status text
 * color and whether the button row is shown.
 */
package com.daltario.ecg.ui.inquiry

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.lxj.androidktx.core.gone
import com.lxj.androidktx.core.toDateString
import com.lxj.androidktx.core.visible
import com.daltario.ecg.R
import com.daltario.ecg.api.InquiryOrder
import kotlinx.android.synthetic.main.item_inquiry_order_list.view.*

class InquiryOrderAdapter :
    BaseQuickAdapter<InquiryOrder, BaseViewHolder>(R.layout.item_inquiry_order_list) {
    override fun convert(helper: BaseViewHolder, item: InquiryOrder) {
        helper.itemView.apply {
            mOrderStatusTv.text = item.statusStr
            // The ARGB literals exceed Int range, so Kotlin types them as Long. toInt keeps the
            // same 32 bits, which is the form setTextColor expects.
            mOrderStatusTv.setTextColor(if (item.orderStatus == 1) 0xFFFDA015.toInt() else 0xFF48A2F0.toInt())
            mPatientTv.text = item.name
            mDoctorTv.text = "${item.doctorName} ${item.department}"
            mPriceTv.text = "¥ ${item.amount}"
            mTimeTv.text = item.createTime.toDateString().toString()
            if (item.orderStatus == 1) {
                mBtnRoot.visible()
            } else {
                mBtnRoot.gone()
            }
        }
    }
}

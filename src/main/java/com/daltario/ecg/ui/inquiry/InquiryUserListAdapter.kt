/*
 * Shows each InquiryUser's name in its row and registers the delete and edit buttons as
 * child-click targets, so the activity's child-click listener receives those taps with the row
 * position.
 */
package com.daltario.ecg.ui.inquiry

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.daltario.ecg.R
import com.daltario.ecg.bean.InquiryUser
import kotlinx.android.synthetic.main.item_inquiry_user_list.view.*

class InquiryUserListAdapter : BaseQuickAdapter<InquiryUser, BaseViewHolder>(R.layout.item_inquiry_user_list) {
    override fun convert(helper: BaseViewHolder, item: InquiryUser) {
        helper.itemView.mNameTv.text = item.name
        helper.addOnClickListener(R.id.mDelBtn)
        helper.addOnClickListener(R.id.mEditBtn)
    }
}

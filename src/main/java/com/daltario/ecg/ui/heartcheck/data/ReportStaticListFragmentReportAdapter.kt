/*
 * Binds each ReportData row to item_heart_report, taking the remaining count, price text and
 * doctor-button label from the owning fragment, so every row shows the same values there. Each
 * bind resets texts, colours and enable states to defaults, then recordStatus 2, 6, 8 or any other
 * value overrides them.
 */
package com.daltario.ecg.ui.heartcheck.data

import com.blankj.utilcode.util.TimeUtils
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.lxj.androidktx.core.appendColorSpan
import com.lxj.androidktx.core.gone
import com.lxj.androidktx.core.visible
import com.daltario.ecg.EcgApp
import com.daltario.ecg.R
import com.daltario.ecg.bean.ReportData
import com.daltario.ecg.utils.SharedPreferenceUtils
import kotlinx.android.synthetic.main.item_heart_report.view.*
import java.util.Date

/**** 报告适配器 ****/
class ReportStaticListFragmentReportAdapter(private val fragment: ReportStaticListFragment) :
    BaseQuickAdapter<ReportData, BaseViewHolder>(R.layout.item_heart_report) {


    override fun convert(helper: BaseViewHolder, item: ReportData) {
        helper.itemView.textToreport.gone()
        // fileCreateTime is read as epoch milliseconds and formatted with TimeUtils' default
        // pattern.
        helper.itemView.mReportStartTimeTv.text = TimeUtils.date2String(Date(item.fileCreateTime))
        helper.itemView.mReportLongTv.text = item.long
        // Only for roleType "1" with a selected user is the count hidden; its text is still built
        // below.
        if (EcgApp.userInfo?.roleType ==("1")) {
            // 已选中用户时不显示列表剩余次数
            if (null != SharedPreferenceUtils.getSelectUser()) {
                helper.itemView.mSurplusTimes.gone()
            }
        }
        // Cleared first because appendColorSpan adds to existing text, so a recycled row would
        // otherwise repeat the count.
        helper.itemView.mSurplusTimes.text = ""
        helper.itemView.mSurplusTimes.appendColorSpan("剩余", 0xff666666.toInt())
            .appendColorSpan(fragment.totalTimes.toString())
            .appendColorSpan("次", 0xff666666.toInt())
        helper.itemView.mReportStateTv.text = item.staticStateStr

        // For "9.9元/次" the split gives ["9.9元", "次"]; each piece shows all but its last character
        // orange and the last one black: orange "9.9", black "元", black "次". Without "/" the price
        // is shown as is.
        val prices = fragment.mGoodsPrice.split("/")
        helper.itemView.mReportPriceTv.text = ""
        if (prices.size > 1) {
            for (price in prices) {
                helper.itemView.mReportPriceTv.appendColorSpan(
                    price.substring(0, price.length - 1),
                    0xfff8602c.toInt()
                ).appendColorSpan(
                    price.substring(price.length - 1, price.length),
                    0xff000000.toInt()
                )
            }
        } else {
            helper.itemView.mReportPriceTv.text = fragment.mGoodsPrice
        }

        // The label depends only on whether the fragment's listTimes has entries, not on the row.
        if (fragment.listTimes.size > 0) {
            helper.itemView.mApplyToDocBtn.text = "申请医师分析"
        } else {
            helper.itemView.mApplyToDocBtn.text = "购买医师分析"
        }
        // Defaults are restored each bind because the status branches change them on recycled
        // rows; every branch sets mApplyToDocBtn.isEnabled itself.
        helper.itemView.mApplyToDocBtn.setBackgroundResource(R.drawable.bg_report_apply_btn)
        helper.itemView.mApplyToDocBtn.setTextColor(helper.itemView.resources.getColor(R.color.colorBlue))
        helper.itemView.mGetAutoReportBtn.text = "获取自动报告"
        helper.itemView.mGetAutoReportBtn.isEnabled = true

        // The download icon shows only when the row has a PDF path; status 2 hides it anyway.
        if (item.heartWavePdfPath.isNullOrEmpty()) {
            helper.itemView.helTip.gone()
        } else {
            helper.itemView.helTip.visible()
        }
        helper.itemView.helTip.setImageResource(R.mipmap.ic_download_ecg)

        when (item.recordStatus) {
            // Status 2 disables both buttons, shows the state text on the auto-report button and
            // uses grey text with the green badge.
            2 -> {
                helper.itemView.helTip.gone()
                helper.itemView.mGetAutoReportBtn.isEnabled = false
                helper.itemView.mGetAutoReportBtn.text = item.staticStateStr
                helper.itemView.mApplyToDocBtn.isEnabled = false
                helper.itemView.mApplyToDocBtn.setTextColor(helper.itemView.resources.getColor(R.color.color999))
                helper.itemView.mGetAutoReportBtn.setTextColor(helper.itemView.resources.getColor(R.color.color999))
                helper.itemView.mReportStateTv.setBackgroundResource(R.drawable.bg_report_state_green)
                helper.itemView.mReportStateTv.setTextColor(0xffffbf96.toInt())
            }
            // Status 6 enables the doctor button, relabels it 获取医师报告 and switches to the
            // final-button background and blue badge.
            6 -> {
                helper.itemView.mApplyToDocBtn.isEnabled = true
                helper.itemView.mApplyToDocBtn.text = "获取医师报告"
                helper.itemView.mApplyToDocBtn.setBackgroundResource(R.drawable.bg_report_final_btn)

                helper.itemView.mGetAutoReportBtn.setTextColor(helper.itemView.resources.getColor(R.color.color666))
                helper.itemView.mApplyToDocBtn.setTextColor(helper.itemView.resources.getColor(R.color.color666))
                helper.itemView.mReportStateTv.setBackgroundResource(R.drawable.bg_report_state_blue)
                helper.itemView.mReportStateTv.setTextColor(0xff7db7ee.toInt())
            }

            // Status 8 keeps the listTimes-based label but enables the doctor button with the blue
            // badge.
            8 -> {
                helper.itemView.mApplyToDocBtn.isEnabled = true
                helper.itemView.mGetAutoReportBtn.setTextColor(helper.itemView.resources.getColor(R.color.color666))
                helper.itemView.mReportStateTv.setBackgroundResource(R.drawable.bg_report_state_blue)
                helper.itemView.mReportStateTv.setTextColor(0xff7db7ee.toInt())
            }
            else -> {
                // Any other status disables the doctor button and replaces its label with the
                // state text.
                helper.itemView.mApplyToDocBtn.isEnabled = false
                helper.itemView.mApplyToDocBtn.text = item.staticStateStr

                helper.itemView.mGetAutoReportBtn.setTextColor(helper.itemView.resources.getColor(R.color.color666))
                helper.itemView.mApplyToDocBtn.setTextColor(helper.itemView.resources.getColor(R.color.color999))
                helper.itemView.mReportStateTv.setBackgroundResource(R.drawable.bg_report_state_green)
                helper.itemView.mReportStateTv.setTextColor(0xffffbf96.toInt())
            }
        }

        // These three views report taps through the adapter's child-click listener.
        helper.addOnClickListener(R.id.mGetAutoReportBtn)
        helper.addOnClickListener(R.id.mApplyToDocBtn)
        helper.addOnClickListener(R.id.helTip)
    }
}

/*
 * Binds each ECG report row. It fills the time, duration and state text, then builds the
 * remaining-count and price spans from the fragment's totalTimes and mGoodsPrice. It then styles
 * the two action buttons and the tip according to recordStatus. Values from ReportListFragment are
 * read on every bind, so rows show new values only after they are rebound. The apply button's
 * final text also picks the tip text below it, and clicks on the buttons and helTip go through the
 * adapter's child-click listener.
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

/**
 * 报告
 */
class ReportListFragmentReportAdapter(private val fragment: ReportListFragment) : BaseQuickAdapter<ReportData, BaseViewHolder>(R.layout.item_heart_report) {

    override fun convert(helper: BaseViewHolder, item: ReportData) {
        helper.itemView.apply {
            //文字信息
            mReportStartTimeTv.text = TimeUtils.date2String(Date(item.fileCreateTime))
            mReportLongTv.text = item.long
            mReportStateTv.text = item.stateStr
            //角色为1且已选择用户时隐藏剩余次数
            if (EcgApp.userInfo?.roleType == "1" && SharedPreferenceUtils.getSelectUser() != null) {
                mSurplusTimes.gone()
            }
            // The text is cleared first because the spans below are appended, so a reused row
            // would otherwise keep the previous count.
            mSurplusTimes.text = ""
            mSurplusTimes.appendColorSpan("剩余", 0xff666666.toInt()).appendColorSpan(fragment.totalTimes.toString()).appendColorSpan("次", 0xff666666.toInt())
            //处理金额
            val tPriceList = fragment.mGoodsPrice.split("/")
            mReportPriceTv.text = ""
            if (tPriceList.size > 1) {
                for (s in tPriceList) {
                    mReportPriceTv.appendColorSpan(s.substring(0, s.length - 1), 0xFFF8602C.toInt()).appendColorSpan(s.substring(s.length - 1, s.length), 0xFF000000.toInt())
                }
            } else {
                mReportPriceTv.text = fragment.mGoodsPrice
            }

            //下面按钮的状态
            if (fragment.listTimes.size > 0) {
                mApplyToDocBtn.text = "申请专家分析"
            } else {
                mApplyToDocBtn.text = "购买专家分析"
            }
            // The defaults are reset before the status switch because rows are reused. Each branch
            // then overrides only what differs, and every branch sets the apply button's enabled
            // state.
            mApplyToDocBtn.setBackgroundResource(R.drawable.bg_report_apply_btn)
            mApplyToDocBtn.setTextColor(resources.getColor(R.color.colorBlue))
            mGetAutoReportBtn.text = "获取自动报告"
            mGetAutoReportBtn.setEnabled(true)
            helTip.gone()
            when (item.recordStatus) {
                // Status 2 disables both buttons in gray, and the auto-report button shows
                // staticStateStr.
                2 -> {
                    mGetAutoReportBtn.setEnabled(false)
                    mGetAutoReportBtn.text = item.staticStateStr
                    mApplyToDocBtn.setEnabled(false)
                    mApplyToDocBtn.setTextColor(resources.getColor(R.color.color999))
                    mGetAutoReportBtn.setTextColor(resources.getColor(R.color.color999))
                    mReportStateTv.setBackgroundResource(R.drawable.bg_report_state_green)
                    mReportStateTv.setTextColor(0xFFFFBF96.toInt())
                }
                // Status 6 shows helTip and turns the apply button into the doctor-report button
                // with the final-style background.
                6 -> {
                    helTip.visible()
                    mApplyToDocBtn.setEnabled(true)
                    mApplyToDocBtn.text = "获取医师报告"
                    mApplyToDocBtn.setBackgroundResource(R.drawable.bg_report_final_btn)
                    mGetAutoReportBtn.setTextColor(resources.getColor(R.color.color666))
                    mApplyToDocBtn.setTextColor(resources.getColor(R.color.color666))
                    mReportStateTv.setBackgroundResource(R.drawable.bg_report_state_blue)
                    mReportStateTv.setTextColor(0xFF7DB7EE.toInt())
                }
                // Status 8 keeps the apply button enabled, except when isDrugstore is 1.
                8 -> {
                    mApplyToDocBtn.setEnabled(true)
                    if(item.isDrugstore==1){
                        mApplyToDocBtn.setEnabled(false)
                        mApplyToDocBtn.setTextColor(resources.getColor(R.color.color999))
                    }
                    mGetAutoReportBtn.setTextColor(resources.getColor(R.color.color666))
                    mReportStateTv.setBackgroundResource(R.drawable.bg_report_state_blue)
                    mReportStateTv.setTextColor(0xFF7DB7EE.toInt())
                }
                else -> {
                    mApplyToDocBtn.setEnabled(false)
                    mApplyToDocBtn.text = item.staticStateStr
                    mGetAutoReportBtn.setTextColor(resources.getColor(R.color.color666))
                    mApplyToDocBtn.setTextColor(resources.getColor(R.color.color999))
                    mReportStateTv.setBackgroundResource(R.drawable.bg_report_state_green)
                    mReportStateTv.setTextColor(0xFFFFBF96.toInt())
                }
            }


            // Only the fallback branch writes staticStateStr into this button. So the
            // analysis-in-progress tip can appear only when that string matches.
            if (mApplyToDocBtn.text == "专家分析中") {
                textTip.text = "动态报告出具需1-3个工作日"
            } else {
                textTip.text = "专家出具报告 专业解读1对1服务"
            }
            //点击事件
            helper.addOnClickListener(R.id.mApplyToDocBtn) //申请到专家（获取报告）
                    .addOnClickListener(R.id.mViewAutoReportBtn) //动态报告按钮
                    .addOnClickListener(R.id.mGetAutoReportBtn) //获取自动报告
                    .addOnClickListener(R.id.helTip)

        }
    }

}

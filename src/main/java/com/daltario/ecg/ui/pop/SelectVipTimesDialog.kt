/*
 * A centered popup that lets the user choose which kind of report-count balance to spend on one
 * application. Each listTimes entry whose type is "0", "1", "2" or "4" shows its matching option
 * row and fills in that row's remaining count. Clicking a row sets flag to the same number, and
 * refreshFlag redraws the four check icons and the confirm button from it. Confirm passes flag to
 * callback. Because flag starts at -1, confirm stays disabled until a row is picked.
 */
package com.daltario.ecg.ui.pop

import android.content.Context
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.lxj.androidktx.core.visible
import com.lxj.androidktx.widget.MultilineTextView
import com.lxj.xpopup.core.CenterPopupView
import com.daltario.ecg.R
import com.daltario.ecg.api.listTime

/**
 *
 * @描述 选择VIP ，普通申请
 */
class SelectVipTimesDialog(context: Context,private val goodType:String, private val listTimes:List<listTime>,
                           private val selectInfo:String, private val callback: (flag:Int) -> Unit) : CenterPopupView(context),View.OnClickListener{

    var content: CharSequence = ""

    /**
     * Selected option. It is -1 when nothing is chosen, otherwise the type number of the last
     * clicked row (0, 1, 2 or 4). refreshFlag is the only place that turns this value into UI
     * state, so it must be called after every change.
     */
    var flag:Int = -1

    override fun initPopupContent() {
        super.initPopupContent()
        // Listeners are attached to all four rows here. A row only becomes reachable once the loop
        // below makes it visible.
        popupContentView.findViewById<LinearLayout>(R.id.mCheckYkBtn).setOnClickListener(this)
        popupContentView.findViewById<LinearLayout>(R.id.mCheckVipBtn).setOnClickListener(this)
        popupContentView.findViewById<LinearLayout>(R.id.mCheckNormalBtn).setOnClickListener(this)
        popupContentView.findViewById<LinearLayout>(R.id.mOrganCardBtn).setOnClickListener(this)

        // Entries with any other type string are ignored. If two entries share a type, the later
        // one's count overwrites the earlier text. An empty list leaves no option row set visible
        // here, so confirm can never be enabled.
        listTimes.forEach {
            when(it.type){
                "0"->{
                    findViewById<LinearLayout>(R.id.mCheckNormalBtn).visible()
                    findViewById<MultilineTextView>(R.id.text_normal_info).text ="您购买的医生分析报告次数还剩${it.times}次，本次申请将扣除1次"
                }
                "1"->{
                    findViewById<LinearLayout>(R.id.mCheckVipBtn).visible()
                    // selectInfo is inserted verbatim into the sentence, so the caller decides its
                    // wording.
                    findViewById<MultilineTextView>(R.id.text_vip_info).text ="您可用的医生${selectInfo}分析报告次数还剩${it.times}次，本次申请将扣除1次。"
                    // Only goodType "46" gets the first title. Every other value, including empty,
                    // gets the second.
                    findViewById<TextView>(R.id.text_vip_title).text =if(goodType =="46")"心健康普卡" else "心健康VIP卡"
                }
                "2"->{
                    findViewById<LinearLayout>(R.id.mCheckYkBtn).visible()
                    // Same message pattern as the VIP row, but this text speaks of the balance
                    // left for the current month.
                    findViewById<MultilineTextView>(R.id.text_Yk_info).text ="您本月可用的医生${selectInfo}分析报告次数还剩${it.times}次，本次申请将扣除1次。"
                }
                "4"->{
                    findViewById<LinearLayout>(R.id.mOrganCardBtn).visible()
                    findViewById<MultilineTextView>(R.id.text_organ_info).text ="您购买的医生分析报告次数还剩${it.times}次，本次申请将扣除1次"
                }
            }
        }

        popupContentView.findViewById<ImageView>(R.id.tv_cancel).setOnClickListener(this)
        popupContentView.findViewById<TextView>(R.id.tv_confirm).setOnClickListener(this)
        // Runs once with flag still -1, so the dialog opens with every icon unchecked and confirm
        // disabled.
        refreshFlag()

    }

    override fun onClick(v: View) {
        // The clicked view is identified by comparing it with a fresh lookup of each id. A view
        // not matched by any branch is ignored.
        if (v == popupContentView.findViewById<ImageView>(R.id.tv_cancel)) {
             // Cancel closes the dialog without invoking callback, so the caller gets no
             // selection.
             dismiss()
        } else if (v == popupContentView.findViewById<TextView>(R.id.tv_confirm)) {
            // callback runs before any dismiss. Whether the dialog then closes depends on the
            // popup's autoDismiss setting.
            callback.invoke(flag)
            if (popupInfo.autoDismiss) dismiss()
        } else if(v == popupContentView.findViewById<LinearLayout>(R.id.mCheckVipBtn)){
            // Each row stores the integer form of the type string that revealed it. For example,
            // the row shown for type "1" sets flag = 1.
            flag = 1
            refreshFlag()
        } else if(v == popupContentView.findViewById<LinearLayout>(R.id.mCheckNormalBtn)){
            flag = 0
            refreshFlag()
        } else if(v == popupContentView.findViewById<LinearLayout>(R.id.mCheckYkBtn)){
            flag = 2
            refreshFlag()
        } else if(v == popupContentView.findViewById<LinearLayout>(R.id.mOrganCardBtn)){
            flag = 4
            refreshFlag()
        }
    }

    private fun refreshFlag(){
        // Each known value checks exactly one icon, unchecks the other three and enables confirm.
        // For flag = 2, only mCheckYk gets the checked drawable.
        when(flag){
            0->{
                popupContentView.findViewById<TextView>(R.id.tv_confirm).isEnabled = true
                popupContentView.findViewById<ImageView>(R.id.mCheckNormal).setImageResource(R.drawable.ic_ecg_start_check)
                popupContentView.findViewById<ImageView>(R.id.mCheckVip).setImageResource(R.drawable.ic_ecg_start_uncheck)
                popupContentView.findViewById<ImageView>(R.id.mOrganCard).setImageResource(R.drawable.ic_ecg_start_uncheck)
                popupContentView.findViewById<ImageView>(R.id.mCheckYk).setImageResource(R.drawable.ic_ecg_start_uncheck)
            }
            1->{
                popupContentView.findViewById<TextView>(R.id.tv_confirm).isEnabled = true
                popupContentView.findViewById<ImageView>(R.id.mCheckNormal).setImageResource(R.drawable.ic_ecg_start_uncheck)
                popupContentView.findViewById<ImageView>(R.id.mCheckVip).setImageResource(R.drawable.ic_ecg_start_check)
                popupContentView.findViewById<ImageView>(R.id.mOrganCard).setImageResource(R.drawable.ic_ecg_start_uncheck)
                popupContentView.findViewById<ImageView>(R.id.mCheckYk).setImageResource(R.drawable.ic_ecg_start_uncheck)
            }
            2->{
                popupContentView.findViewById<TextView>(R.id.tv_confirm).isEnabled = true
                popupContentView.findViewById<ImageView>(R.id.mCheckNormal).setImageResource(R.drawable.ic_ecg_start_uncheck)
                popupContentView.findViewById<ImageView>(R.id.mCheckVip).setImageResource(R.drawable.ic_ecg_start_uncheck)
                popupContentView.findViewById<ImageView>(R.id.mOrganCard).setImageResource(R.drawable.ic_ecg_start_uncheck)
                popupContentView.findViewById<ImageView>(R.id.mCheckYk).setImageResource(R.drawable.ic_ecg_start_check)
            }
            4->{
                popupContentView.findViewById<TextView>(R.id.tv_confirm).isEnabled = true
                popupContentView.findViewById<ImageView>(R.id.mCheckNormal).setImageResource(R.drawable.ic_ecg_start_uncheck)
                popupContentView.findViewById<ImageView>(R.id.mCheckVip).setImageResource(R.drawable.ic_ecg_start_uncheck)
                popupContentView.findViewById<ImageView>(R.id.mCheckYk).setImageResource(R.drawable.ic_ecg_start_uncheck)
                popupContentView.findViewById<ImageView>(R.id.mOrganCard).setImageResource(R.drawable.ic_ecg_start_check)
            }
            else ->{
                // Any other value, such as the initial -1, unchecks all icons and disables
                // confirm. Value 3 also lands here.
                popupContentView.findViewById<ImageView>(R.id.mCheckNormal).setImageResource(R.drawable.ic_ecg_start_uncheck)
                popupContentView.findViewById<ImageView>(R.id.mCheckVip).setImageResource(R.drawable.ic_ecg_start_uncheck)
                popupContentView.findViewById<ImageView>(R.id.mCheckYk).setImageResource(R.drawable.ic_ecg_start_uncheck)
                popupContentView.findViewById<ImageView>(R.id.mOrganCard).setImageResource(R.drawable.ic_ecg_start_uncheck)
                popupContentView.findViewById<TextView>(R.id.tv_confirm).isEnabled = false
            }
        }
    }

    override fun getImplLayoutId(): Int {
        return R.layout.pop_select_num
    }
}

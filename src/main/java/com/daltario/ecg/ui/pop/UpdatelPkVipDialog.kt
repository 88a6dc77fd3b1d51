/*
 * A bottom popup listing upgrade options in a vertical RecyclerView. Tapping a row sets isSelect
 * to 1 on that item and 0 on every other item in adapter.data. It also remembers the tapped item
 * and shows its diffPrice, then redraws the list. The buy button hands the remembered item to
 * callback and dismisses; before any tap it does nothing.
 */
package com.daltario.ecg.ui.pop

import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.lxj.androidktx.core.vertical
import com.lxj.xpopup.core.BottomPopupView
import com.daltario.ecg.R
import com.daltario.ecg.api.UpdateVipList
import net.torberex.library.base.ui.BaseActivity

/**
 *
 * @描述 升级VIP弹框
 */
class UpdatelPkVipDialog(private var datas: List<UpdateVipList>,val activity: BaseActivity,private val callback: (selectList:UpdateVipList) -> Unit) : BottomPopupView(activity),View.OnClickListener{

    /**
     * Stays null until a row is tapped. The buy handler relies on this to ignore clicks made
     * before a choice.
     */
    private var selectUpdateVipList:UpdateVipList? = null

    val adapter by lazy { object : BaseQuickAdapter<UpdateVipList, BaseViewHolder>(R.layout.item_pop_select_vip) {
        override fun convert(helper: BaseViewHolder, item: UpdateVipList) {
            with(helper.itemView){
                // Only 0 means unselected; any other isSelect value draws the selected background
                // and icon.
                if(item.isSelect == 0){
                    findViewById<LinearLayout>(R.id.linMain).background = activity.resources.getDrawable(R.mipmap.pop_unselect_item_bg)
                    findViewById<ImageView>(R.id.imgSelect).setImageResource(R.mipmap.pop_not_sel)
                }else{
                    findViewById<LinearLayout>(R.id.linMain).background = activity.resources.getDrawable(R.mipmap.pop_select_item_bg)
                    findViewById<ImageView>(R.id.imgSelect).setImageResource(R.mipmap.pop_is_sel)
                }
                findViewById<TextView>(R.id.textVipName).text = item.goodsName
                // The description and rights text are joined on two lines.
                findViewById<TextView>(R.id.textTip).text = item.goodsDesc +"\n"+ item.goodsRightsDesc
                // goodsType "21" and "22" each get their own badge image. Every other type falls
                // back to a third one.
                if(item.goodsType == "21"){
                    findViewById<ImageView>(R.id.imgVipTip).setImageResource(R.mipmap.zxvip)
                }else if(item.goodsType == "22"){
                    findViewById<ImageView>(R.id.imgVipTip).setImageResource(R.mipmap.pop_yx_vip_tip)
                }else{
                    findViewById<ImageView>(R.id.imgVipTip).setImageResource(R.mipmap.pop_zx_vip_tip)
                }
                findViewById<TextView>(R.id.textPayMoney).text = "¥${item.price}"
            }

        }
    }}

    override fun initPopupContent() {
        super.initPopupContent()
        findViewById<RecyclerView>(R.id.mPopListView) .vertical().adapter = adapter
        adapter.setNewData(datas)
        adapter.setOnItemClickListener{_, _, position ->
            var positionTmp = 0
            adapter.data.iterator().forEach {
                if(positionTmp++ == position){
                    it.isSelect = 1
                    selectUpdateVipList = it
                    // textMoney is updated only on a tap, so it shows the diffPrice of the most
                    // recent selection.
                    findViewById<TextView>(R.id.textMoney).text = "¥${it.diffPrice}(补差价)  |  "
                }else{
                    it.isSelect = 0
                }
            }
            // A full refresh is needed because the previously selected row must also be redrawn
            // unselected.
            adapter.notifyDataSetChanged()
        }
         popupContentView.findViewById<ImageView>(R.id.imgCancle).setOnClickListener(this)
         popupContentView.findViewById<LinearLayout>(R.id.linBuy).setOnClickListener(this)
    }

    override fun onClick(v: View) {
        if (v == popupContentView.findViewById<ImageView>(R.id.imgCancle)) {
            dismiss()
        } else if (v == popupContentView.findViewById<LinearLayout>(R.id.linBuy)) {
            // Buy is a no-op until a row has been tapped.
            if(selectUpdateVipList == null)return
            // The callback gets the same item object whose isSelect was set to 1. The popup is
            // then dismissed unconditionally.
            callback.invoke(selectUpdateVipList!!)
            dismiss()
        }
    }

    override fun getImplLayoutId(): Int {
        return R.layout.pop_pk_updatel_vip
    }
}

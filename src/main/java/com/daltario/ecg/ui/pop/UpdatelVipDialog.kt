/*
 * Shows upgrade options as a bottom-sheet list where a tap marks exactly one row as chosen, and
 * the buy button hands that row to the callback. The selection is kept in two places: in each
 * item's isSelect flag, which drives how rows are drawn, and in selectUpdateVipList, which the buy
 * handler reads. The price line under the list shows the chosen item's diffPrice. Cancel only
 * dismisses the sheet.
 */
package com.daltario.ecg.ui.pop

import android.view.View
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.lxj.androidktx.core.vertical
import com.lxj.xpopup.core.BottomPopupView
import com.daltario.ecg.R
import com.daltario.ecg.api.UpdateVipList

import kotlinx.android.synthetic.main.item_pop_select_vip.view.*
import kotlinx.android.synthetic.main.pop_updatel_vip.view.*

import net.torberex.library.base.ui.BaseActivity

class UpdatelVipDialog(private var datas: MutableList<UpdateVipList>, val activity: BaseActivity, private val callback: (UpdateVipList) -> Unit): BottomPopupView(activity), View.OnClickListener {
    /**
     * Stays null until the user taps a row, even if some item already arrives with isSelect set.
     */
    private var selectUpdateVipList:UpdateVipList? = null
    val adapter: BaseQuickAdapter<UpdateVipList, BaseViewHolder> by lazy {
        object : BaseQuickAdapter<UpdateVipList, BaseViewHolder>(R.layout.item_pop_select_vip) {
            override fun convert(holder: BaseViewHolder, item: UpdateVipList) {
                with(holder.itemView) {
                    // An isSelect of 0 draws the unselected background and icon; any other value
                    // draws the selected ones.
                    if(item.isSelect==0) {
                        linMain.background = activity.resources.getDrawable(R.mipmap.pop_unselect_item_bg)
                        imgSelect.setImageResource(R.mipmap.pop_not_sel)
                    } else {
                        linMain.background = activity.resources.getDrawable(R.mipmap.pop_select_item_bg)
                        imgSelect.setImageResource(R.mipmap.pop_is_sel)
                    }
                    textVipName.text = item.goodsName
                    textTip.text = "${item.goodsDesc}\n${item.goodsRightsDesc}"
                    // Only goodsType "22" gets the first tip badge; every other type, including
                    // null, gets the second.
                    if(item.goodsType=="22") {
                        imgVipTip.setImageResource(R.mipmap.pop_yx_vip_tip)
                    } else {
                        imgVipTip.setImageResource(R.mipmap.pop_zx_vip_tip)
                    }

                    textPayMoney.text = "¥${item.price}"
                }
            }
        }

    }

    override fun initPopupContent() {
        super.initPopupContent()
        findViewById<RecyclerView>(R.id.mPopListView).vertical().adapter = adapter
        // The list is shown as given, so any isSelect flags already on the items decide which rows
        // first appear selected.
        adapter.setNewData(datas)
        adapter.setOnItemClickListener { _, _, position ->
            var index = 0
            // Walks every item with a manual counter so only the tapped position gets isSelect = 1
            // and all others are reset to 0. For example, tapping position 2 of 4 leaves item 2 as
            // the only selected one.
            adapter.data.forEach {
                if(index == position) {
                    it.isSelect = 1
                    selectUpdateVipList = it
                    findViewById<TextView>(R.id.textMoney).text = "¥${it.diffPrice}(补差价)  |  "
                } else {
                    it.isSelect = 0
                }

                index ++
            }
            // A full refresh is needed because the previously selected row also changes its look.
            adapter.notifyDataSetChanged()
        }
        getPopupContentView().imgCancle.setOnClickListener(this)
        getPopupContentView().linBuy.setOnClickListener(this)
    }

    override fun onClick(v: View) {
        if(v==getPopupContentView().imgCancle) {
            dismiss()
        } else if(v == getPopupContentView().linBuy) {
            // With no row tapped yet, the buy tap does nothing and the sheet stays open.
            selectUpdateVipList?.let {
                callback.invoke(it)
                dismiss()
            }
        }
    }

    override fun getImplLayoutId(): Int {
        return R.layout.pop_updatel_vip
    }
}

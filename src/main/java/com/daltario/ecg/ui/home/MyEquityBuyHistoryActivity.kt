/*
 * Shows a list of the user's MyEquityHistory purchase records, loaded from
 * Apis.getMyMemberCardList. initView sets up the RecyclerView and adapter, then starts the
 * request. The response either fills the adapter or switches the StateLayout around the list to
 * its empty or error view, and that view's retry repeats the same request. The adapter's convert
 * fills each row's texts, then hands off by goodsType to a styling helper that picks the icon,
 * status badge and text colors from isUsed. Rows are recycled, so convert resets the badge's
 * visibility before any styling runs.
 */
package com.daltario.ecg.ui.home

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.lxj.androidktx.core.divider
import com.lxj.androidktx.core.gone
import com.lxj.androidktx.core.vertical
import com.lxj.statelayout.StateLayout
import com.daltario.ecg.R
import com.daltario.ecg.api.Apis
import com.daltario.ecg.api.MyEquityHistory
import com.daltario.ecg.api.RxSubscriber
import com.trello.rxlifecycle3.android.lifecycle.kotlin.bindToLifecycle
import kotlinx.android.synthetic.main.activity_my_equity_history.*
import net.torberex.library.api.ApiResponse
import net.torberex.library.base.ui.BaseActivity
import net.torberex.library.base.ui.getLoading
import org.jetbrains.anko.dip

/**
 * BaseActivity hooks supply the layout (getLayoutId) and the setup step (initView).
 */
class MyEquityBuyHistoryActivity : BaseActivity() {
    /**
     * Built lazily on first access, which happens only inside getCardList's callbacks, so mList is
     * wrapped after initView has already attached the adapter. The empty and error layouts replace
     * the list, and onRetry re-runs getCardList. The lazy value is created once, so every retry
     * reuses this same StateLayout.
     */
    private val stateLayout by lazy {
        StateLayout(this)
            .config(
                emptyLayout = R.layout.loading_layout_empty,
                errorLayout = R.layout.loading_layout_error,
                onRetry = { getCardList() }
            )
            .wrap(mList)
    }

    /**
     * A single anonymous adapter inflating item_my_equity per row; it is created when initView
     * first hands it to mList.
     */
    private val adapter by lazy {
        object : BaseQuickAdapter<MyEquityHistory, BaseViewHolder>(R.layout.item_my_equity) {
            /**
             * Runs for every bound row, possibly on a recycled view. It sets the name, the order
             * number after its label prefix, the creation time, and the price after a yuan sign,
             * then applies the style for the item's goodsType. goodsType is matched as a string.
             */
            override fun convert(helper: BaseViewHolder, item: MyEquityHistory) {
                val itemView = helper.itemView
                val textName = itemView.findViewById<TextView>(R.id.textName)
                val textOrderNo = itemView.findViewById<TextView>(R.id.textOrderNo)
                val textCreatTime = itemView.findViewById<TextView>(R.id.textCreatTime)
                val textMoney = itemView.findViewById<TextView>(R.id.textMoney)
                textName.text = item.goodsName
                textOrderNo.text = "订单号：${item.orderNO}"
                textCreatTime.text = item.createTime
                textMoney.text = "￥ ${item.price}"
                // Reset to visible on every bind because logicDrugstore hides the badge. Without
                // this, a recycled row that last showed a goodsType "59" item would keep the badge
                // hidden for the other types.
                itemView.findViewById<ImageView>(R.id.imgStatus).visibility = View.VISIBLE

                // goodsType selects the card style
                when (item.goodsType) {
                    "53" -> logicYk(itemView, item)
                    "46" -> logicPk(itemView, item)
                    "21" -> logicNk(itemView, item)
                    "59" -> logicDrugstore(itemView, item)
                }
            }

            /**
             * Style for goodsType "59": isUsed is not read, so the row always gets the gold organ
             * icon, black name and order number, and a colorF8602B price.
             */
            private fun logicDrugstore(itemView: View, item: MyEquityHistory) {
                val imgStatus = itemView.findViewById<ImageView>(R.id.imgStatus)
                // Hidden through the androidktx gone extension; convert makes it visible again on
                // the next bind of this view.
                imgStatus.gone()
                val imgIcon = itemView.findViewById<ImageView>(R.id.imgIcon)
                val textName = itemView.findViewById<TextView>(R.id.textName)
                val textOrderNo = itemView.findViewById<TextView>(R.id.textOrderNo)
                val textMoney = itemView.findViewById<TextView>(R.id.textMoney)
                imgIcon.setImageResource(R.mipmap.ic_organ_gold)
                imgStatus.setImageResource(R.mipmap.weishiyong)
                textName.setTextColor(itemView.resources.getColor(R.color.black))
                textOrderNo.setTextColor(itemView.resources.getColor(R.color.black))
                textMoney.setTextColor(itemView.resources.getColor(R.color.colorF8602B))
            }

            /**
             * Style for goodsType "21", keyed on isUsed. "3" and "2" give the n_gray icon and
             * color999 for name, order number and price, and differ only in the badge (invalid
             * versus yiguoqi). "1" and "0" give the n_gold icon, black name and order number and a
             * colorF8602B price, with shiyongzhong versus weishiyong as the badge. textCreatTime
             * is never recolored here, so it keeps its layout color.
             */
            private fun logicNk(itemView: View, item: MyEquityHistory) {
                val imgStatus = itemView.findViewById<ImageView>(R.id.imgStatus)
                val imgIcon = itemView.findViewById<ImageView>(R.id.imgIcon)
                val textName = itemView.findViewById<TextView>(R.id.textName)
                val textOrderNo = itemView.findViewById<TextView>(R.id.textOrderNo)
                val textMoney = itemView.findViewById<TextView>(R.id.textMoney)
                // isUsed is compared as a string. For example, an item with isUsed "2" gets the
                // gray icon, all three texts in color999 and the yiguoqi badge.
                when (item.isUsed) {
                    "3" -> {
                        imgIcon.setImageResource(R.mipmap.n_gray)
                        imgStatus.setImageResource(R.mipmap.invalid)
                        textName.setTextColor(itemView.resources.getColor(R.color.color999))
                        textOrderNo.setTextColor(itemView.resources.getColor(R.color.color999))
                        textMoney.setTextColor(itemView.resources.getColor(R.color.color999))
                    }
                    "2" -> {
                        imgIcon.setImageResource(R.mipmap.n_gray)
                        imgStatus.setImageResource(R.mipmap.yiguoqi)
                        textName.setTextColor(itemView.resources.getColor(R.color.color999))
                        textOrderNo.setTextColor(itemView.resources.getColor(R.color.color999))
                        textMoney.setTextColor(itemView.resources.getColor(R.color.color999))
                    }
                    "1" -> {
                        imgIcon.setImageResource(R.mipmap.n_gold)
                        imgStatus.setImageResource(R.mipmap.shiyongzhong)
                        textName.setTextColor(itemView.resources.getColor(R.color.black))
                        textOrderNo.setTextColor(itemView.resources.getColor(R.color.black))
                        textMoney.setTextColor(itemView.resources.getColor(R.color.colorF8602B))
                    }
                    "0" -> {
                        imgIcon.setImageResource(R.mipmap.n_gold)
                        imgStatus.setImageResource(R.mipmap.weishiyong)
                        textName.setTextColor(itemView.resources.getColor(R.color.black))
                        textOrderNo.setTextColor(itemView.resources.getColor(R.color.black))
                        textMoney.setTextColor(itemView.resources.getColor(R.color.colorF8602B))
                    }
                }
            }

            /**
             * Style for goodsType "46", using the same isUsed mapping as logicNk but with the
             * p_gray and p_gold icons.
             */
            private fun logicPk(itemView: View, item: MyEquityHistory) {
                val imgStatus = itemView.findViewById<ImageView>(R.id.imgStatus)
                val imgIcon = itemView.findViewById<ImageView>(R.id.imgIcon)
                val textName = itemView.findViewById<TextView>(R.id.textName)
                val textOrderNo = itemView.findViewById<TextView>(R.id.textOrderNo)
                val textMoney = itemView.findViewById<TextView>(R.id.textMoney)
                // The badge image changes per state even though the icon and colors are shared by
                // pairs ("3"/"2" gray, "1"/"0" gold).
                when (item.isUsed) {
                    "3" -> {
                        imgIcon.setImageResource(R.mipmap.p_gray)
                        imgStatus.setImageResource(R.mipmap.invalid)
                        textName.setTextColor(itemView.resources.getColor(R.color.color999))
                        textOrderNo.setTextColor(itemView.resources.getColor(R.color.color999))
                        textMoney.setTextColor(itemView.resources.getColor(R.color.color999))
                    }
                    "2" -> {
                        imgIcon.setImageResource(R.mipmap.p_gray)
                        imgStatus.setImageResource(R.mipmap.yiguoqi)
                        textName.setTextColor(itemView.resources.getColor(R.color.color999))
                        textOrderNo.setTextColor(itemView.resources.getColor(R.color.color999))
                        textMoney.setTextColor(itemView.resources.getColor(R.color.color999))
                    }
                    "1" -> {
                        imgIcon.setImageResource(R.mipmap.p_gold)
                        imgStatus.setImageResource(R.mipmap.shiyongzhong)
                        textName.setTextColor(itemView.resources.getColor(R.color.black))
                        textOrderNo.setTextColor(itemView.resources.getColor(R.color.black))
                        textMoney.setTextColor(itemView.resources.getColor(R.color.colorF8602B))
                    }
                    "0" -> {
                        imgIcon.setImageResource(R.mipmap.p_gold)
                        imgStatus.setImageResource(R.mipmap.weishiyong)
                        textName.setTextColor(itemView.resources.getColor(R.color.black))
                        textOrderNo.setTextColor(itemView.resources.getColor(R.color.black))
                        textMoney.setTextColor(itemView.resources.getColor(R.color.colorF8602B))
                    }
                }
            }

            /**
             * Style for goodsType "53", using the same isUsed mapping as logicNk but with the
             * y_gray and y_gold icons.
             */
            private fun logicYk(itemView: View, item: MyEquityHistory) {
                val imgStatus = itemView.findViewById<ImageView>(R.id.imgStatus)
                val imgIcon = itemView.findViewById<ImageView>(R.id.imgIcon)
                val textName = itemView.findViewById<TextView>(R.id.textName)
                val textOrderNo = itemView.findViewById<TextView>(R.id.textOrderNo)
                val textMoney = itemView.findViewById<TextView>(R.id.textMoney)
                // As in the other helpers, only the four strings "0" to "3" are matched here.
                when (item.isUsed) {
                    "3" -> {
                        imgIcon.setImageResource(R.mipmap.y_gray)
                        imgStatus.setImageResource(R.mipmap.invalid)
                        textName.setTextColor(itemView.resources.getColor(R.color.color999))
                        textOrderNo.setTextColor(itemView.resources.getColor(R.color.color999))
                        textMoney.setTextColor(itemView.resources.getColor(R.color.color999))
                    }
                    "2" -> {
                        imgIcon.setImageResource(R.mipmap.y_gray)
                        imgStatus.setImageResource(R.mipmap.yiguoqi)
                        textName.setTextColor(itemView.resources.getColor(R.color.color999))
                        textOrderNo.setTextColor(itemView.resources.getColor(R.color.color999))
                        textMoney.setTextColor(itemView.resources.getColor(R.color.color999))
                    }
                    "1" -> {
                        imgIcon.setImageResource(R.mipmap.y_gold)
                        imgStatus.setImageResource(R.mipmap.shiyongzhong)
                        textName.setTextColor(itemView.resources.getColor(R.color.black))
                        textOrderNo.setTextColor(itemView.resources.getColor(R.color.black))
                        textMoney.setTextColor(itemView.resources.getColor(R.color.colorF8602B))
                    }
                    "0" -> {
                        imgIcon.setImageResource(R.mipmap.y_gold)
                        imgStatus.setImageResource(R.mipmap.weishiyong)
                        textName.setTextColor(itemView.resources.getColor(R.color.black))
                        textOrderNo.setTextColor(itemView.resources.getColor(R.color.black))
                        textMoney.setTextColor(itemView.resources.getColor(R.color.colorF8602B))
                    }
                }
            }
        }
    }

    /**
     * The layout must contain the mList RecyclerView, which the synthetic import resolves as a
     * property of this activity.
     */
    override fun getLayoutId(): Int {
        return R.layout.activity_my_equity_history
    }

    /**
     * Order matters: the adapter is attached before getCardList runs, so later setNewData calls
     * and the lazy StateLayout find mList already configured.
     */
    override fun initView(savedInstanceState: Bundle?) {
        // Vertical layout with a divider sized at 10dp, converted to pixels by dip.
        mList.vertical().divider(0, dip(10)).setAdapter(adapter)
        getCardList()
    }

    /**
     * Called once from initView and again on each StateLayout retry. Each call issues a fresh
     * request that shows the loading indicator from getLoading while it runs.
     */
    private fun getCardList() {
        // bindToLifecycle ties the subscription to this activity's lifecycle, so a late response
        // is dropped instead of touching views of a finished screen.
        Apis.getMyMemberCardList()
            .bindToLifecycle(this)
            .subscribe(object : RxSubscriber<MyEquityHistory>(
                this@MyEquityBuyHistoryActivity,
                loading = getLoading()
            ) {
                // An empty datas list shows the empty view and leaves whatever the adapter held. A
                // non-empty list replaces the adapter data entirely, so a successful retry never
                // appends duplicates.
                override fun onSuccFullData(t: ApiResponse<MyEquityHistory>) {
                    if (t.datas.isEmpty()) {
                        stateLayout.showEmpty()
                    } else {
                        // showContent brings the list back if an earlier attempt left the empty or
                        // error view showing.
                        stateLayout.showContent()
                        adapter.setNewData(t.datas)
                    }
                }

                override fun onFail(code: Int, msg: String) {
                    // RxSubscriber's own failure handling runs first; the error view is then shown
                    // for every code.
                    super.onFail(code, msg)
                    stateLayout.showError()
                }
            })

    }
}

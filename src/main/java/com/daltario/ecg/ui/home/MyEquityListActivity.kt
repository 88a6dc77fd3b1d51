/*
 * Shows the user's membership cards in a vertical list and lets them activate a card, open its
 * details, upgrade, or view purchase history. Each row is filled by one of three renderers, picked
 * by the card's goodsType. Each renderer sets the card images, the activation button and three
 * count pairs from rightsList. getCardList is the shared refresh path: it runs at start, after
 * activation, after a successful payment, on a 999 result from the detail screen, and in
 * onNewIntent. Every request is bound to the activity lifecycle and hands its result to a closure
 * class that receives this activity.
 */
package com.daltario.ecg.ui.home

import android.content.Intent
import android.os.Bundle
import android.view.View
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.gyf.immersionbar.ImmersionBar
import com.lxj.androidktx.core.click
import com.lxj.androidktx.core.gone
import com.lxj.androidktx.core.vertical
import com.lxj.androidktx.core.visible
import com.lxj.androidktx.core.toast
import com.daltario.ecg.R
import com.daltario.ecg.api.Apis
import com.daltario.ecg.api.CardInfo
import com.daltario.ecg.api.RxSubscriber
import com.daltario.ecg.ui.BasePayActivity
import com.daltario.ecg.utils.UmengUtils
import com.trello.rxlifecycle3.android.lifecycle.kotlin.bindToLifecycle
import kotlinx.android.synthetic.main.activity_my_equity_list.*
import kotlinx.android.synthetic.main.view_vip_main_item.view.*
import net.torberex.library.base.ui.getLoading
import org.jetbrains.anko.startActivity
import org.jetbrains.anko.startActivityForResult

class MyEquityListActivity : BasePayActivity() {
    /**
     * Sent by showUpdateDialog; starts empty and no method here assigns it.
     */
    var goodsType = ""
    private var isVip:Boolean = false
    val adapter by lazy {
        object : BaseQuickAdapter<CardInfo, BaseViewHolder>(R.layout.view_vip_main_item) {
            override fun convert(baseViewHolder: BaseViewHolder, item: CardInfo) {
                val childView = baseViewHolder.itemView
                // Only "21", "46" and "53" are handled; for any other goodsType, convert writes
                // nothing into the row.
                when (item.goodsType) {
                    "21" -> {
                        showVIPK(childView, item)
                    }
                    "46" -> {
                        showPK(childView, item)
                    }
                    "53" -> {
                        showYK(childView, item)
                    }
                }
            }
        }
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_my_equity_list
    }

    /**
     * Runs before the layout is set: transparent status bar with light icons (dark font off) and a
     * coloured navigation bar.
     */
    override fun initBeforeSetView() {
        ImmersionBar.with(this)
                .transparentStatusBar()
                .statusBarDarkFont(false)
                .navigationBarColor(R.color.colorNavigation)
                .init()
    }

    fun showYK(childView: View, item: CardInfo) {
        // Only "1" counts as used here; any other value, including null or empty, shows the
        // activation button.
        if (item.isUsed == "1") {
            childView.imgCardState.setImageResource(R.mipmap.is_used)
            childView.imgCard.setImageResource(R.mipmap.jh_yk_bg)
            childView.jhBtn.gone()
        } else {
            childView.imgCardState.setImageResource(R.mipmap.is_unused)
            childView.imgCard.setImageResource(R.mipmap.jh_yk_bg)
            childView.jhBtn.visible()
            // The listener is set again on every bind, so a recycled row always activates the
            // orderId of the item now bound to it.
            childView.jhBtn.click {
                //激活未使用的卡
                activeYk(item.orderId)
            }
        }

        childView.linBaogao.visible()
        // Reads the monthly counts, unlike the other two renderers. For example, month_num 5 and
        // month_numUsed 2 give "5次" and "(剩余2次)". A rightsCode with no branch is skipped, and a
        // later entry with the same code overwrites an earlier one.
        item.rightsList.forEach {
            when (it.rightsCode) {
                6 -> {//动态报告
                    childView.textDtbgTotalNum.text = "${it.month_num}次"
                    childView.textDtbgLastNum.text = "(剩余${it.month_numUsed}次)"
                }
                7 -> {
                    childView.textJtBgTotalNum.text = "${it.month_num}次"
                    childView.textJtBgLastNum.text = "(剩余${it.month_numUsed}次)"
                }
                17 -> {
                    childView.textZxzxTotalNum.text = "${it.month_num}次"
                    childView.textZxzxLastNum.text = "(剩余${it.month_numUsed}次)"
                }
            }
        }
    }

    /**
     * Sends the activation request; on success it reloads the whole list so the row shows its new
     * state.
     */
    private fun activeYk(orderId: String) {
        Apis.activateYk(orderId).bindToLifecycle(this)
            .subscribe(object: RxSubscriber<String>(this) {
                override fun onSucc(t: String) {
                    getCardList()
                }
            })
    }

    /**
     * Always shows the card as used with no activation button, and fills the counts from the
     * yearly fields.
     */
    fun showVIPK(childView: View, item: CardInfo) {
        childView.jhBtn.gone()
        childView.imgCardState.setImageResource(R.mipmap.is_used)
        childView.imgCard.setImageResource(R.mipmap.jh_nk_bg)

        childView.linBaogao.visible()
        item.rightsList.forEach {
            when (it.rightsCode) {
                21 -> {//动态报告
                    childView.textDtbgTotalNum.text = "${it.year_num}次"
                    childView.textDtbgLastNum.text = "(剩余${it.year_numUsed}次)"
                }
                20 -> {
                    childView.textJtBgTotalNum.text = "${it.year_num}次"
                    childView.textJtBgLastNum.text = "(剩余${it.year_numUsed}次)"
                }
                10 -> {
                    childView.textZxzxTotalNum.text = "${it.year_num}次"
                    childView.textZxzxLastNum.text = "(剩余${it.year_numUsed}次)"
                }
            }
        }
    }

    /**
     * Same as showVIPK, but with a different background and a different set of rightsCode values.
     */
    fun showPK(childView: View, item: CardInfo) {
        childView.jhBtn.gone()
        childView.imgCardState.setImageResource(R.mipmap.is_used)
        childView.imgCard.setImageResource(R.mipmap.jh_pk_bg)

        childView.linBaogao.visible()
        item.rightsList.forEach {
            when (it.rightsCode) {
                18 -> {//动态报告
                    childView.textDtbgTotalNum.text = "${it.year_num}次"
                    childView.textDtbgLastNum.text = "(剩余${it.year_numUsed}次)"
                }
                19 -> {
                    childView.textJtBgTotalNum.text = "${it.year_num}次"
                    childView.textJtBgLastNum.text = "(剩余${it.year_numUsed}次)"
                }
                16 -> {
                    childView.textZxzxTotalNum.text = "${it.year_num}次"
                    childView.textZxzxLastNum.text = "(剩余${it.year_numUsed}次)"
                }
            }
        }
    }

    override fun initView(savedInstanceState: Bundle?) {
        mVipEquityList.vertical().adapter = adapter
        // A local captured by the listener lambda, so the throttle lasts as long as this listener.
        // It starts at 0, so the first tap always passes.
        var enableSubmitTime: Long = 0// 控制点击间隔
        adapter.setOnItemClickListener { _, _, position ->

            val time = System.currentTimeMillis()
            // Taps within 1000 ms of the last accepted tap are dropped. For example, an accepted
            // tap at 5000 means a tap at 5800 is ignored and one at 6100 is accepted.
            if (time - enableSubmitTime > 1000) {
                enableSubmitTime = time
                // Throws if the adapter has no item at this position.
                val item = adapter.getItem(position)!!
                // Cards whose isUsed is exactly "0" do not open; every other value does.
                if(item.isUsed != "0"){
                    UmengUtils.onEvent(this, "21")
                    // Request code 999 is matched in onActivityResult so the list refreshes when
                    // the detail screen returns 999.
                    startActivityForResult<MyNewEquityActivity>(999, "CardInfo" to adapter.getItem(position))
                }
            }
        }
        getCardList()

        mBackBtn.click {
           finish()
        }


        imgNotVipIcon.click {
            getVipPath()
        }

        mRightTv.click {
            UmengUtils.onEvent(this, "22")
            //查看购买记录
            startActivity<MyEquityBuyHistoryActivity>()
        }

        linUpVip.click {
            showUpdateDialog()
        }
    }
    /**
     * Asks for an upgrade for goodsType, showing a loading dialog while the request runs.
     */
    private fun showUpdateDialog() {
        Apis.updateCardType(goodsType)
                .bindToLifecycle(this).subscribe(MyEquityListActivityShowUpdateDialogClosure(this, getLoading()))
    }

    /**
     * Called by BasePayActivity after payment; reloads the cards so the new membership appears.
     */
    override fun paySuccess() {
        //支付成功
        toast("您申请的会员已付款成功，会员权益已开通，立即体验，开启健康呵护！")
        getCardList()
    }

    override fun payFail() {
        toast("您申请的会员未付款成功，请重新支付。")
    }

    private fun getVipPath() {
        Apis.getVipPath()
            .bindToLifecycle(this).subscribe(MyEquityListActivityGetVipPathClosure(this))
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only request 999 with result 999 triggers a reload; every other result is ignored.
        when (requestCode) {
            999 -> {

                when (resultCode) {
                    999->{
                        getCardList()
                    }
                }
            }
        }
    }



    /**
     * Reloads the list when the activity is brought back with a new intent.
     */
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        getCardList()
    }

    fun getEquityList() {
            Apis.getMyEquityList()
                .bindToLifecycle(this).subscribe(MyEquityListActivityGetEquityListClosure(this,getLoading()))
    }
    /**
     * Results go to MyEquityListActivityGetCardListClosure along with a loading dialog from
     * getLoading.
     */
    fun getCardList() {
            Apis.getCardList()
                .bindToLifecycle(this).subscribe(MyEquityListActivityGetCardListClosure(this,getLoading()))
    }
}

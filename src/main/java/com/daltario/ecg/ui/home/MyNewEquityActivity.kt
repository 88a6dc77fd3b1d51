/*
 * Shows the member's current card and its usage quotas, and lets the member open an upgrade dialog
 * that leads to an order. On creation, logicShow reads the CardInfo passed in the launching
 * intent, fills in price and expiry, and picks the card image, background and quota rows by
 * goodsType. It also copies goodsType into a field, which showUpdateDialog later sends to the
 * server and uses to choose which upgrade dialog to show. The payment callbacks inherited from
 * BasePayActivity close the screen on success or keep it open on failure.
 */
package com.daltario.ecg.ui.home

import android.os.Bundle
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.gyf.immersionbar.ImmersionBar
import com.lxj.androidktx.core.click
import com.lxj.androidktx.core.gone
import com.lxj.androidktx.core.toast
import com.lxj.androidktx.core.visible
import com.lxj.xpopup.XPopup
import com.daltario.ecg.R
import com.daltario.ecg.api.Apis
import com.daltario.ecg.api.CardInfo
import com.daltario.ecg.api.RxSubscriber
import com.daltario.ecg.api.UpdateVipList
import com.daltario.ecg.ui.BasePayActivity
import com.daltario.ecg.ui.pop.UpdatelPkVipDialog
import com.daltario.ecg.ui.pop.UpdatelVipDialog
import com.daltario.ecg.ui.pop.UpdatelYlVipDialog
import com.trello.rxlifecycle3.android.lifecycle.kotlin.bindToLifecycle
import net.torberex.library.api.ApiResponse
import net.torberex.library.base.ui.getLoading

/**
 * 我的权益：按卡种（goodsType：21、46、53）显示不同的权益数据
 */
class MyNewEquityActivity : BasePayActivity() {

    /**
     * Read lazily on first use, which is in logicShow. The launching intent must carry a
     * serializable CardInfo under the key "CardInfo"; otherwise the non-null cast throws.
     */
    private val cardInfo: CardInfo by lazy { intent.getSerializableExtra("CardInfo") as CardInfo }
    //升级卡种时传的参数
    private var goodsType = ""

    /**
     * Makes the status bar transparent with light (non-dark) icons and sets the navigation bar
     * colour.
     */
    override fun initBeforeSetView() {
        ImmersionBar.with(this).transparentStatusBar().statusBarDarkFont(false)
            .navigationBarColor(R.color.colorNavigation).init()
    }

    override fun initView(savedInstanceState: Bundle?) {
        findViewById<ImageView>(R.id.mBackBtn).click { finish() }
        // This row is hidden for goodsType 21, 46 and 53 in logicShow, so it can only be tapped
        // for other card types.
        findViewById<LinearLayout>(R.id.linUpVip).click {
            showUpdateDialog()
        }
        // Must run here so that goodsType is set before any click can reach showUpdateDialog.
        logicShow()
    }

    private fun logicShow() {
        //logic text
        findViewById<TextView>(R.id.textCardMoney).text = "￥ ${cardInfo.price}"
        // Shows endTime as it arrives, with no date formatting.
        findViewById<TextView>(R.id.textCardData).text = "${cardInfo.endTime}到期"

        // Kept so showUpdateDialog can use it without reading cardInfo again.
        goodsType = cardInfo.goodsType
        // Types other than 53, 46 and 21 only get price and expiry; the card image, background and
        // quota texts stay as the layout defines them.
        when (cardInfo.goodsType) {
            //按月统计次数
            "53" -> {
                //logic layout
                findViewById<LinearLayout>(R.id.linDetailInfo).background = resources.getDrawable(R.mipmap.yk_detail_info)
                findViewById<LinearLayout>(R.id.linUpVip).gone()
                findViewById<ImageView>(R.id.imgVipCard).setImageResource(R.mipmap.xjkyk)
                findViewById<LinearLayout>(R.id.linZjMain).visible()
                //logic time
                cardInfo.rightsList.forEach {
                    when (it.rightsCode) {
                        6 -> {
                            // Monthly figures, for example month_num 4 and month_numUsed 1 give
                            // "动态4次/月" and "本月剩余1次". The value written into the "remaining" label
                            // is month_numUsed itself.
                            findViewById<TextView>(R.id.textConditionTotalNum).text = "动态${it.month_num}次/月"
                            findViewById<TextView>(R.id.textConditionLastNum).text = "本月剩余${it.month_numUsed}次"
                        }
                        7 -> {
                            findViewById<TextView>(R.id.textStaticTotalNum).text = "静态${it.month_num}次/月"
                            findViewById<TextView>(R.id.textStaticLastNum).text = "本月剩余${it.month_numUsed}次"
                        }
                        17 -> {
                            findViewById<TextView>(R.id.textDocTotalTimes).text = "${it.month_num}次"
                            findViewById<TextView>(R.id.textDocTimes).text = "(剩余${it.month_numUsed}次)"
                        }
                    }
                }
            }
            //pk卡，按年统计次数
            "46" -> {
                //logic layout
                findViewById<LinearLayout>(R.id.linDetailInfo).background = resources.getDrawable(R.mipmap.pk_detail_info)
                findViewById<LinearLayout>(R.id.linUpVip).gone()
                findViewById<ImageView>(R.id.imgVipCard).setImageResource(R.mipmap.xjkpk)
                findViewById<LinearLayout>(R.id.linZjMain).visible()
                //logic time
                cardInfo.rightsList.forEach {
                    when (it.rightsCode) {
                        16 -> {
                            findViewById<TextView>(R.id.textDocTotalTimes).text = "${it.year_num}次"
                            findViewById<TextView>(R.id.textDocTimes).text = "(剩余${it.year_numUsed}次)"
                        }
                        18 -> {
                            findViewById<TextView>(R.id.textConditionTotalNum).text = "动态${it.year_num}次"
                            findViewById<TextView>(R.id.textConditionLastNum).text = "剩余${it.year_numUsed}次"
                        }
                        19 -> {
                            findViewById<TextView>(R.id.textStaticTotalNum).text = "静态${it.year_num}次"
                            findViewById<TextView>(R.id.textStaticLastNum).text = "剩余${it.year_numUsed}次"
                        }
                    }
                }
            }
            "21" -> {
                //logic layout
                findViewById<LinearLayout>(R.id.linDetailInfo).background = resources.getDrawable(R.mipmap.nk_detail_info)
                findViewById<LinearLayout>(R.id.linUpVip).gone()
                findViewById<LinearLayout>(R.id.linZjMain).visible()
                findViewById<ImageView>(R.id.imgVipCard).setImageResource(R.mipmap.jkvip)
                //logic time
                cardInfo.rightsList.forEach {
                    when (it.rightsCode) {
                        10 -> {
                            findViewById<TextView>(R.id.textDocTotalTimes).text = "${it.year_num}次"
                            findViewById<TextView>(R.id.textDocTimes).text = "(剩余${it.year_numUsed}次)"
                        }
                        20 -> {
                            findViewById<TextView>(R.id.textStaticTotalNum).text = "静态${it.year_num}次"
                            findViewById<TextView>(R.id.textStaticLastNum).text = "剩余${it.year_numUsed}次"
                        }
                        21 -> {
                            findViewById<TextView>(R.id.textConditionTotalNum).text = "动态${it.year_num}次"
                            findViewById<TextView>(R.id.textConditionLastNum).text = "剩余${it.year_numUsed}次"
                        }
                    }
                }
            }
        }
    }

    private fun showUpdateDialog() {
        // Asks the server for upgrade options for the current goodsType. bindToLifecycle disposes
        // the request when this activity's lifecycle ends.
        Apis.updateCardType(goodsType).bindToLifecycle(this)
            .subscribe(object : RxSubscriber<UpdateVipList>(this, getLoading()) {
                override fun onSuccFullData(t: ApiResponse<UpdateVipList>) {
                    // The dialog is chosen from the field, not from the response. For any value
                    // other than 21, 46 or 22, the response is ignored and nothing is shown.
                    when(goodsType){
                        "21" -> {
                            // Choosing an option in the dialog places an order for that option's
                            // goodsId through BasePayActivity.createOrder; the outcome comes back
                            // via paySuccess or payFail.
                            XPopup.Builder(this@MyNewEquityActivity).asCustom(UpdatelVipDialog(t.datas,this@MyNewEquityActivity){ updatelpk ->
                                //下单
                                createOrder(updatelpk.goodsId,"1")
                            }).show()
                        }
                        "46" -> {
                            XPopup.Builder(this@MyNewEquityActivity).asCustom(UpdatelPkVipDialog(t.datas,this@MyNewEquityActivity){ updatelpk ->
                                //下单
                                createOrder(updatelpk.goodsId,"1")
                            }).show()
                        }
                        "22" -> {
                            // Only the first list element is passed to this dialog, so the
                            // response must contain at least one item; an empty list throws here.
                            XPopup.Builder(this@MyNewEquityActivity).asCustom(UpdatelYlVipDialog(t.datas[0],this@MyNewEquityActivity) { updatelylvip ->
                                //下单
                                createOrder(updatelylvip.goodsId,"1")
                            }).show()
                        }
                    }
                }
            })
    }

    /**
     * Called after a successful payment: shows a toast, returns result code 999 to the caller, and
     * closes the screen.
     */
    override fun paySuccess() {
        toast("您申请的会员已付款成功，会员权益已开通，立即体验，开启健康呵护！")
        setResult(999)
        finish()
    }

    /**
     * Only shows a toast; the screen stays open so the user can start the upgrade again.
     */
    override fun payFail() {
        toast("您申请的会员未付款成功，请重新支付。")
    }

    /**
     * The layout is supplied through this override rather than a setContentView call in this
     * class.
     */
    override fun getLayoutId() = R.layout.activity_my_equity_new
}

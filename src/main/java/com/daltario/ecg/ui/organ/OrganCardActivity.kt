/*
 * Shows a package card's price, how many of its uses are spent, and a paged list of usage records,
 * and lets the user pay for the card. On every resume it re-fetches the first goods item of type
 * "59", which sets the price text and goodsId for the pay button. It also re-fetches the card
 * counts for the summary line. The record list loads page 1 in initView; pull-to-refresh resets
 * both page and index, and load-more advances page. Payment results arrive through the
 * paySuccess/payFail overrides, and a successful payment ends by refreshing the card counts.
 */
package com.daltario.ecg.ui.organ

import android.os.Build
import android.os.Bundle
import android.widget.TextView
import com.blankj.utilcode.util.AdaptScreenUtils
import com.blankj.utilcode.util.TimeUtils
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.gyf.immersionbar.ImmersionBar
import com.lxj.androidktx.core.click
import com.lxj.androidktx.core.divider
import com.lxj.androidktx.core.startActivity
import com.lxj.androidktx.core.toast
import com.lxj.androidktx.core.vertical
import com.lxj.statelayout.StateLayout
import com.lxj.xpopup.XPopup
import com.shizhefei.view.coolrefreshview.CoolRefreshView
import com.shizhefei.view.coolrefreshview.SimpleOnPullListener
import com.daltario.ecg.R
import com.daltario.ecg.api.Apis
import com.daltario.ecg.api.DrugstoreCard
import com.daltario.ecg.api.GoodsList
import com.daltario.ecg.api.RxSubscriber
import com.daltario.ecg.bean.UserInfo
import com.daltario.ecg.ui.BasePayActivity
import com.daltario.ecg.ui.home.MyEquityBuyHistoryActivity
import com.daltario.ecg.ui.pop.PaySuccessVipDialog
import com.daltario.ecg.utils.UmengUtils
import com.trello.rxlifecycle3.android.lifecycle.kotlin.bindToLifecycle
import kotlinx.android.synthetic.main.activity_organ_card.*
import net.torberex.library.api.ApiResponse
import net.torberex.library.base.ext.setMyData
import java.util.Date

class OrganCardActivity : BasePayActivity() {
    override fun paySuccess() {
        // The dialog's callback logs event "35" and re-queries the counts, so the summary includes
        // the newly bought card.
        XPopup.Builder(this).asCustom(
            PaySuccessVipDialog(this){
                UmengUtils.onEvent(this,"35")
                countDrugstore()
            }
        ).show()
    }

    override fun payFail() {
        toast("您申请的会员未付款成功，请重新支付。")
    }

    /**
     * cardNum, lastCardNum and remainingTimes are overwritten from the server on each
     * countDrugstore success; cardNum and remainingTimes feed the summary text.
     */
    var cardNum : Int = 0
    var lastCardNum : Int = 0
    var remainingTimes : Int = 0
    private val GOODS_TYPE = "59"

    internal val adapter by lazy {
        // Each row shows the number assigned in getUsedList, then the name, the phone and the
        // creation time split into date and time.
        object: BaseQuickAdapter<UserInfo, BaseViewHolder>(R.layout.item_used_list)
        {
            override fun convert(helper: BaseViewHolder, item: UserInfo) {
                with(item)
                {
                    helper!!.itemView.findViewById<TextView>(R.id.no).text = this?.no
                    helper.itemView.findViewById<TextView>(R.id.userName).text = this!!.name
                    helper.itemView.findViewById<TextView>(R.id.phone).text = this.phone

                    val s = TimeUtils.date2String(Date(this.createTime))
                    // The formatted time is split on spaces. Exactly two parts fill the date and
                    // time views; any other count blanks both, so a recycled row never keeps
                    // another record's text.
                    val split = s.split(" ")

                    if (split.size==2)
                    {
                        helper.itemView.findViewById<TextView>(R.id.createDate).text = split[0]
                        helper.itemView.findViewById<TextView>(R.id.createTime).text = split[1]
                    }
                    else
                    {
                        helper.itemView.findViewById<TextView>(R.id.createDate).text ="";
                        helper.itemView.findViewById<TextView>(R.id.createTime).text = ""
                    }

                }
            }
        }
    }


    /**
     * The wrapping happens on first access, which is the showLoading call in initView after the
     * layout exists. Retry restarts from page 1 but leaves index as it is.
     */
    internal val stateLayout by lazy {
        StateLayout(this)
            .config(R.layout.loading_layout_empty, R.layout.loading_layout_error,
                onRetry = {
                    page = 1
                    getUsedList()
                })
            .wrap(mRefreshView)
    }


    override fun initBeforeSetView() {

        ImmersionBar.with(this)
            .transparentStatusBar()  //状态栏透明
            .statusBarDarkFont(false)
            .navigationBarColor(R.color.colorNavigation)
            .init()
    }
    override fun initView(savedInstanceState: Bundle?) {
        initBtn()

        mUsedList.vertical()
        // Context.getColor(int) needs API 23, so older devices fall back to the Resources call.
        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.M)
            mUsedList.divider(getColor(R.color.layoutBg),AdaptScreenUtils.pt2Px(10f))
        else
            mUsedList.divider(resources.getColor(R.color.layoutBg),AdaptScreenUtils.pt2Px(10f))

        mUsedList.adapter = adapter
        // Load-more increments page before fetching, and onFail undoes that increment when the
        // fetch fails.
        adapter.setOnLoadMoreListener({ page++; getUsedList()}, mUsedList)

        mRefreshView.addOnPullListener(object : SimpleOnPullListener() {
            override fun onRefreshing(refreshView: CoolRefreshView?) {
                // Resetting index makes row numbers restart at 1 after a refresh.
                index = 1
                page = 1
                getUsedList()
            }
        })

        stateLayout.showLoading()
        page = 1
        getUsedList()
    }

    private fun initBtn()
    {
        mBackBtn.click {
            finish()
        }
        mRightTv.click {
            UmengUtils.onEvent(this,"22")
            startActivity<MyEquityBuyHistoryActivity>()
        }
        mPayBtn.click{
            // goodsId stays empty until getCard succeeds, and createOrder receives whatever value
            // it holds at the moment of the click.
            createOrder(goodsId)
        }
    }

    var goodsId  : String = ""

    /**
     * Both queries run on every resume, including a return from payment or from the purchase
     * history screen.
     */
    override fun onResume() {
        super.onResume()
        getCard()

        countDrugstore()
    }
    private fun getCard()
    {
        Apis.goodsList(goodsType = GOODS_TYPE).bindToLifecycle(this)
            .subscribe(
                object : RxSubscriber<GoodsList>(this@OrganCardActivity) {
                    override fun onSuccFullData(t: ApiResponse<GoodsList>) {
                        // Only the first goods item is used; an empty list leaves the price text
                        // and goodsId unchanged.
                        if (t.datas.size!=0)
                        {
                            goodsId = t.datas[0].goodsId
                            price.text = "￥ ${t.datas[0].price}/${t.datas[0].number}次"
                        }
                    }
                }
            )
    }

    var index  : Int = 1
    /**
     * Holds 10 until the first countDrugstore response replaces it.
     */
    var dynamicSumTimes : Int = 10 //当前总次数
    var page  : Int = 1
    private fun countDrugstore()
    {
        Apis.recordCountDrugstoreNumber().bindToLifecycle(this)
            .subscribe(
                object : RxSubscriber<DrugstoreCard>(this@OrganCardActivity) {
                    override fun onSucc(t: DrugstoreCard) {
                        cardNum = t.cardNum
                        dynamicSumTimes = t.dynamicSumTimes
                        lastCardNum = t.lastCardNum
                        remainingTimes = t.remainingTimes
                        // The used count is derived from two fields: for example, dynamicSumTimes
                        // 20 and remainingTimes 7 display 13 used and 7 remaining.
                        cardInfo.text = "您已购买套餐卡${cardNum}张(1张/10次);当前已使用${dynamicSumTimes-remainingTimes}次,剩余${remainingTimes}次"
                    }
                }
            )
    }


    fun getUsedList() {
        Apis.findRecordListDrugstore(page).bindToLifecycle(this)
            .subscribe(
                object : RxSubscriber<UserInfo>(this@OrganCardActivity) {
                    override fun onSuccFullData(t: ApiResponse<UserInfo>) {

                        // index keeps counting across pages. A first page of 10 records is
                        // numbered 1–10, and the next page starts at 11.
                        for (i in t.datas)
                        {
                            i.no = (index++).toString()
                        }
                        // The adapter receives the current page and the server's total page count
                        // along with the new records.
                        adapter.setMyData(t.datas, page, t.outputPage.totalPage)

                        // Only an empty first page shows the empty view; an empty later page keeps
                        // the content shown.
                        if (page == 1 && t.datas.size == 0) {
                            stateLayout.showEmpty()
                        } else {

                            stateLayout.showContent()

                            adapter.notifyDataSetChanged()
                        }
                    }

                    override fun onFinish() {
                        super.onFinish()
                        // Stops the pull-to-refresh indicator once the request ends.
                        mRefreshView.setRefreshing(false)
                    }

                    override fun onFail(code: Int, msg: String) {
                        super.onFail(code, msg)
                        // Code 1303 shows the empty view on any page. Other failures show the
                        // error screen (with retry) on page 1. On later pages they step page back,
                        // so the next load-more asks for the same page again.
                        if (code==1303) {
                            stateLayout.showEmpty()
                        } else {
                            if (page == 1)
                                stateLayout.showError()
                            else {
                                page--
                                adapter.loadMoreFail()
                            }
                        }
                    }
                }
            )
    }
    override fun getLayoutId(): Int {
        return R.layout.activity_organ_card
    }
}

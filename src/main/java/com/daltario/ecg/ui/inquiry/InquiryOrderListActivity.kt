/*
 * Shows the user's inquiry orders page by page under two tabs, in progress and completed.
 * Pull-to-refresh, load-more and tab selection only change the shared page and isDialogValid
 * fields and then call getData, which sends both to the order list API. The subscriber stops the
 * refresh spinner, hands rows to the adapter, or rolls page back after a failed load-more. Tapping
 * a row opens the detail screen for that order.
 */
package com.daltario.ecg.ui.inquiry

import android.graphics.Typeface
import android.os.Bundle
import com.blankj.utilcode.util.AdaptScreenUtils
import com.lxj.androidktx.core.divider
import com.lxj.androidktx.core.vertical
import com.qmuiteam.qmui.widget.QMUITabSegment
import com.shizhefei.view.coolrefreshview.CoolRefreshView
import com.shizhefei.view.coolrefreshview.SimpleOnPullListener
import com.daltario.ecg.R
import com.daltario.ecg.api.Apis
import com.daltario.ecg.api.InquiryOrder
import com.daltario.ecg.api.RxSubscriber
import com.trello.rxlifecycle3.android.lifecycle.kotlin.bindToLifecycle
import kotlinx.android.synthetic.main.activity_inquiry_order_list.*
import net.torberex.library.api.ApiResponse
import net.torberex.library.base.ext.setMyData
import net.torberex.library.base.ui.BaseActivity
import org.jetbrains.anko.dip
import org.jetbrains.anko.startActivity

class InquiryOrderListActivity : BaseActivity() {
    override fun getLayoutId(): Int {
        return R.layout.activity_inquiry_order_list
    }

    /**
     * The 1-based page to request next. It is reset to 1 on refresh and tab change, and raised by
     * load-more.
     */
    var page = 1
    private var isDialogValid = 2  //1:进行中,2:已完成
    val adapter by lazy {
        InquiryOrderAdapter()
    }

    override fun initView(savedInstanceState: Bundle?) {
        mList.vertical().divider(0, dip(10)).setAdapter(adapter)
        mRefreshView.addOnPullListener(object : SimpleOnPullListener() {
            override fun onRefreshing(refreshView: CoolRefreshView?) {
                page = 1
                getData()
            }
        })
        adapter.setOnLoadMoreListener({
            // Incremented before the request; onFail undoes this if the page cannot be loaded.
            page++
            getData()
        }, mList)
        //进行中 完成
        mTabSegment.apply {
            reset()
            setTabTextSize(AdaptScreenUtils.pt2Px(14f))
            setDefaultNormalColor(0xFF999999.toInt())
            setDefaultSelectedColor(0xFF202020.toInt())
            setTypefaceProvider(object : QMUITabSegment.TypefaceProvider {
                override fun isNormalTabBold(): Boolean {
                    return false
                }

                override fun isSelectedTabBold(): Boolean {
                    return true
                }

                override fun getTypeface(): Typeface? {
                    return null
                }
            })
            setIndicatorDrawable(getDrawable(R.drawable.ic_news_indicator))
            setMode(QMUITabSegment.MODE_FIXED)
            addTab(QMUITabSegment.Tab("进行中"))
            addTab(QMUITabSegment.Tab("完成"))

            addOnTabSelectedListener(object: QMUITabSegment.OnTabSelectedListener {
                override fun onDoubleTap(index: Int) {
                }

                // Any index other than 0 counts as completed, and both branches restart at page 1.
                override fun onTabSelected(index: Int) {
                    if (index == 0) {
                        page = 1
                        isDialogValid = 1//进行中
                        getData()
                    } else {
                        page = 1
                        isDialogValid = 2//已完成
                        getData()
                    }
                }

                override fun onTabReselected(index: Int) {
                }

                override fun onTabUnselected(index: Int) {
                }
            })
        }
        //是否为进行中或完成
        intent.getIntExtra("type", 1).let {
            // The type extra picks the starting status and defaults to 1. No getData call appears
            // here, so the first load relies on the tab selection below reaching onTabSelected. A
            // type other than 1 or 2 selects no tab and loads nothing in this method.
            isDialogValid = it
            if (it == 1) {
                mTabSegment.selectTab(0)
            } else if (it == 2) {
                mTabSegment.selectTab(1)
            }
        }
        adapter.setOnItemClickListener { _, _, i ->
            startActivity<InquiryOrderDetailActivity>("order" to adapter.getItem(i)!!)
        }
    }

    private fun getData() {
        // The status filter is sent to the API as a string, e.g. "1" for in progress.
        Apis.getInquiryOrderList(page, "$isDialogValid")
            .bindToLifecycle(this)
            .subscribe(object: RxSubscriber<InquiryOrder>(context) {
                override fun onFinish() {
                    mRefreshView.setRefreshing(false)
                }

                override fun onSuccFullData(t: ApiResponse<InquiryOrder>) {
                    // This takes the whole response rather than only the rows, because the total
                    // page count from outputPage is passed on along with the current page.
                    setMyData(adapter, t.datas, page, t.outputPage.totalPage)
                }

                override fun onFail(code: Int, msg: String) {
                    // A failed first page leaves page at 1. A failed later page is rolled back,
                    // e.g. page 3 returns to 2, so the next load-more asks for page 3 again, and
                    // the adapter is told the load-more failed.
                    if (page > 1) {
                        page--
                        adapter.loadMoreFail()
                    }
                }

            })
    }
}

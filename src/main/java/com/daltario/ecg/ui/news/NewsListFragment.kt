/*
 * Shows a paged news list for one category, taken from the "type" and "typeName" arguments.
 * Pull-to-refresh resets page to 1 and load-more advances it. Both then call getData, which hands
 * the response to the adapter along with the page and total page count. Tapping an item opens
 * HtmlDataActivity with the item's inline html, or WebShareViewActivity with a url built from its
 * htmlPath.
 */
package com.daltario.ecg.ui.news

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.blankj.utilcode.util.AdaptScreenUtils
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.lxj.androidktx.core.divider
import com.lxj.androidktx.core.load
import com.lxj.androidktx.core.vertical
import com.shizhefei.view.coolrefreshview.CoolRefreshView
import com.shizhefei.view.coolrefreshview.SimpleOnPullListener
import com.daltario.ecg.R
import com.daltario.ecg.api.Apis
import com.daltario.ecg.api.NewsData
import com.daltario.ecg.api.RxSubscriber
import com.daltario.ecg.ui.WebShareViewActivity
import com.trello.rxlifecycle3.android.lifecycle.kotlin.bindToLifecycle
import kotlinx.android.synthetic.main.fragment_common_list.*
import net.torberex.library.api.ApiResponse
import net.torberex.library.base.ext.setMyData
import net.torberex.library.base.ui.BaseFragment
import org.jetbrains.anko.support.v4.startActivity

class NewsListFragment : BaseFragment() {

    companion object {
        /**
         * The args bundle should carry "type" and "typeName". With the default empty bundle, both
         * resolve to "".
         */
        fun instance(args: Bundle = Bundle()): NewsListFragment {
            val fragment = NewsListFragment()
            fragment.arguments = args
            return fragment
        }
    }

    /**
     * Starts at 0, so the first click always passes the throttle check, since currentTime minus 0
     * is far above 1000.
     */
    var lastTime: Long = 0
    val MAX_TIME_DIFF = 1000

    private val type by lazy { arguments?.getString("type", "") ?: "" }
    internal val typeName by lazy { arguments?.getString("typeName", "") ?: "" }

    /**
     * Holds the 1-based page of the latest request, shared by refresh, load-more and the rollback
     * in onFail.
     */
    var page = 1

    private val adapter: BaseQuickAdapter<NewsData, BaseViewHolder> by lazy {
        object :
                BaseQuickAdapter<NewsData, BaseViewHolder>(R.layout.item_news_list) {

            override fun convert(helper: BaseViewHolder, item: NewsData) {
                helper.itemView.apply {
                    // The image url is Apis.url(base) concatenated directly with coverImg, with a
                    // 10pt corner radius converted to pixels.
                    findViewById<ImageView>(R.id.mImage).load(
                            Apis.url("https://www.newsfeed.example:8091") + item.coverImg,
                            corner = AdaptScreenUtils.pt2Px(10f)
                    )
                    findViewById<TextView>(R.id.mTitleTv).text = item.title
                    // Every row shows the fragment's own typeName, not a per-item category.
                    findViewById<TextView>(R.id.mTypeTv).text = "#$typeName"
                    findViewById<TextView>(R.id.mTimeTv).text = item.createTime
                }
            }
        }
    }

    override fun getLayoutId(): Int = R.layout.fragment_common_list

    override fun initView(view: View) {
        mListView.vertical().divider(size = 5)
        mListView.adapter = adapter
        mRefreshView.addOnPullListener(object : SimpleOnPullListener() {
            override fun onRefreshing(refreshView: CoolRefreshView?) {
                page = 1
                getData()
            }
        })
        adapter.setOnLoadMoreListener(BaseQuickAdapter.RequestLoadMoreListener {
            // Advances before the request; onFail steps it back if that page fails.
            page++
            getData()
        },mListView)

        adapter.setOnItemClickListener { _, _, position ->
            val currentTime = System.currentTimeMillis()
            // Ignore repeated clicks within MAX_TIME_DIFF milliseconds
            if(currentTime-lastTime> MAX_TIME_DIFF){
                lastTime= currentTime
                adapter.getItem(position)!!.let {
                    // Items without a page path show their inline html text
                    if(it.htmlPath.isNullOrEmpty()){
                        startActivity<HtmlDataActivity>("title" to it.title, "html" to it.htmlText)
                    }else{
                        // Passes title, cover image and typeName along with the full page url
                        // built from htmlPath.
                        WebShareViewActivity.start(requireContext(),it.title,it.coverImg,typeName,Apis.url("https://www.newsfeed.example:8091/${it.htmlPath}"))
                    }
                }
            }
        }
    }

    override fun firstLoad() {
        // Only flips the refresh view into its refreshing state; page and getData are reached only
        // through the pull and load-more listeners.
        mRefreshView.isRefreshing = true
    }

    override fun getTitle(): String = typeName

    private fun getData() {
        // Skips the request when detached, since requireContext below would throw.
        if (!isAdded) return
        Apis.getNewsList(type, page)
                .bindToLifecycle(this)
                .subscribe(
                        object : RxSubscriber<NewsData>(requireContext()) {
                            override fun onSuccFullData(t: ApiResponse<NewsData>) {
                                adapter.setMyData(t.datas, page, t.outputPage.totalPage)
                            }

                            override fun onFail(code: Int, msg: String) {
                                // A failed refresh (page 1) keeps page at 1 and ends only through
                                // onFinish. A failed later page rolls back so the next load-more
                                // retries the same page.
                                if (page > 1) {
                                    page--
                                    adapter.loadMoreFail()
                                }
                            }

                            override fun onFinish() {
                                // Clears the pull indicator after load-more requests too, not only
                                // after refreshes.
                                mRefreshView.isRefreshing = false
                            }
                        }
                )
    }
}

/*
 * Shows a paged list of expert records from Apis.getExpertList, with pull-to-refresh, load-more
 * and empty or error states. A lazily built StateLayout wraps the refresh view, and onResume
 * starts the first load when the shared needRefreshData flag is set. Pull, retry and load-more all
 * go through getData, steered by the page counter. getData picks the state from the response and
 * hands rows to setMyData with the page and total page count. Tapping a row opens
 * ExpertDetailActivity with that row's id.
 */
package com.daltario.ecg.ui.expert

import android.os.Bundle
import android.view.View
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.lxj.androidktx.core.divider
import com.lxj.androidktx.core.gone
import com.lxj.androidktx.core.load
import com.lxj.androidktx.core.toDateString
import com.lxj.androidktx.core.vertical
import com.lxj.androidktx.core.visible
import com.lxj.statelayout.StateLayout
import com.shizhefei.view.coolrefreshview.CoolRefreshView
import com.shizhefei.view.coolrefreshview.SimpleOnPullListener
import com.daltario.ecg.R
import com.daltario.ecg.api.Apis
import com.daltario.ecg.api.ExpertData
import com.daltario.ecg.api.RxSubscriber
import com.trello.rxlifecycle3.android.lifecycle.kotlin.bindToLifecycle
import kotlinx.android.synthetic.main.fragment_expert_list.*
import kotlinx.android.synthetic.main.item_expert_list.view.*
import net.torberex.library.api.ApiResponse
import net.torberex.library.base.ext.setMyData
import net.torberex.library.base.ui.BaseFragment
import org.jetbrains.anko.support.v4.startActivity

class ExpertListFragment : BaseFragment() {
    /**
     * The page is 1-based. It is reset to 1 for every fresh load, raised for load-more, and
     * lowered again if that load fails.
     */
    var page = 1
    private val adapter by lazy {
        object : BaseQuickAdapter<ExpertData, BaseViewHolder>(R.layout.item_expert_list) {
            override fun convert(helper: BaseViewHolder, item: ExpertData) {
                with(helper.itemView) {
                    // A null content leaves only the bracketed type, such as "【x】".
                    mTitleTv.text = "【${item.type}】${item.content ?: ""}"
                    mTimeTv.text = item.createTime.toDateString()
                    // Both branches set the image visibility, so a reused row view never keeps the
                    // previous item's image shown.
                    if (item.imagePath.isNullOrEmpty()) {
                        mEcgImg.gone()
                    } else {
                        mEcgImg.visible()
                        mEcgImg.load(item.imagePath)
                    }
                }
            }
        }
    }
    /**
     * This wraps mRefreshView from the fragment's view, so it must first be used after the view
     * exists; onResume is that first use. Retry restarts from page 1.
     */
    internal val stateLayout by lazy {
        StateLayout(requireContext()).config(
            emptyLayout = R.layout.loading_layout_empty,
            errorLayout = R.layout.loading_layout_error,
            onRetry = { page = 1;getData() }
        ).wrap(view?.findViewById(R.id.mRefreshView))
    }

    override fun getLayoutId() = R.layout.fragment_expert_list

    override fun initView(view: View) {
        // The flag lives in the companion object, so it is shared by all instances; setting it
        // here makes each newly created view load on its next resume.
        needRefreshData = true
        with(mListView) {
            vertical()
            divider()
            adapter = this@ExpertListFragment.adapter
        }
        // The page is raised before fetching; onFail lowers it again if the request fails.
        adapter.setOnLoadMoreListener({
            page++
            getData()
        }, mListView)
        adapter.setOnItemClickListener { _, _, i ->
            adapter.getItem(i)!!.apply {
                startActivity<ExpertDetailActivity>("id" to id)
            }
        }
        mRefreshView.addOnPullListener(object : SimpleOnPullListener() {
            override fun onRefreshing(refreshView: CoolRefreshView?) {
                page = 1
                getData()
            }
        })
    }

    override fun onResume() {
        super.onResume()
        if (needRefreshData) {
            needRefreshData = false
            stateLayout.showLoading()
            page = 1
            getData()
        }
    }

    internal fun getData() {
        Apis.getExpertList(page).bindToLifecycle(this).subscribe(object :
            RxSubscriber<ExpertData>(requireContext()) {
            override fun onSuccFullData(t: ApiResponse<ExpertData>) {
                // The empty state is shown only for an empty first page; an empty later page keeps
                // the current content.
                if (page == 1 && t.datas.size == 0) {
                    stateLayout.showEmpty()
                } else {
                    stateLayout.showContent()
                }
                setMyData(
                    adapter,
                    t.datas,
                    page,
                    t.outputPage.totalPage
                )
            }

            override fun onFail(code: Int, msg: String) {
                if (page == 1) {
                    // On the first page, code 1303 shows the empty layout instead of the error
                    // layout.
                    if (code == 1303) {
                        stateLayout.showEmpty()
                    } else {
                        stateLayout.showError()
                    }
                } else {
                    // Rolling the page back makes the next load-more ask for the same page again.
                    page--
                    adapter.loadMoreFail()
                }
            }

            // This stops the pull-to-refresh indicator once the request ends.
            override fun onFinish() {
                mRefreshView.setRefreshing(false)
            }
        })
    }

    companion object {
        /**
         * Because the flag is shared, setting it to true forces a reload on the next onResume of
         * any instance.
         */
        var needRefreshData = true
        fun instance(args: Bundle = Bundle()) = ExpertListFragment().apply {
            arguments = args
        }
    }
}

/*
 * Shows the news tab: a rounded, auto-scrolling image banner above a tab strip and a pager of news
 * list pages, inside a collapsing app bar. Each onResume fetches the banner list and, until one
 * request has succeeded, the news categories; a category result goes to initTabs, which builds one
 * NewsListFragment per category. The app bar offset listener records collapsed or expanded in
 * state, and statusBar reads that field to pick the status bar style. The banner is started in
 * onResume and stopped in onStop.
 */
package com.daltario.ecg.ui.main

import android.graphics.Typeface
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.blankj.utilcode.util.AdaptScreenUtils
import com.google.android.material.appbar.AppBarLayout
import com.gyf.immersionbar.ImmersionBar
import com.lxj.androidktx.core.load
import com.qmuiteam.qmui.widget.QMUITabSegment
import com.daltario.ecg.R
import com.daltario.ecg.api.Apis
import com.daltario.ecg.api.NewsBanner
import com.daltario.ecg.api.NewsType
import com.daltario.ecg.api.RxSubscriber
import com.daltario.ecg.ui.WebShareViewActivity
import com.daltario.ecg.ui.news.NewsListFragment
import com.daltario.ecg.utils.UmengUtils
import com.trello.rxlifecycle3.android.lifecycle.kotlin.bindToLifecycle
import com.youth.banner.adapter.BannerAdapter
import com.youth.banner.indicator.CircleIndicator
import kotlinx.android.synthetic.main.fragment_main_news.*
import net.torberex.library.api.ApiResponse
import net.torberex.library.base.adapter.BaseFragmentsAdapter
import net.torberex.library.base.ui.BaseFragment
import net.torberex.library.base.ui.getLoading
import org.jetbrains.anko.dip

class MainNewsFragment : BaseFragment(){
    companion object {
        /**
         * Attaches the given bundle as the fragment's arguments; callers that pass nothing get an
         * empty bundle.
         */
        fun instance(args: Bundle= Bundle()): MainNewsFragment {
            val fragment = MainNewsFragment()
            fragment.arguments = args
            return fragment
        }
    }

    /**
     * Stays null until the first app bar offset callback, and statusBar treats null the same as
     * expanded.
     */
    private var state: CollapsingToolbarLayoutState? = null
    /**
     * Set only inside the success callback, so a failed category request is sent again on the next
     * resume.
     */
    var typeLoaded = false
    override fun getLayoutId() = R.layout.fragment_main_news

    /**
     * The adapter starts with an empty list, and its data is replaced when the banner request
     * returns.
     */
    private val bannerAdapter by lazy {
        object : BannerAdapter<NewsBanner, BannerViewHolder>(arrayListOf()) {
            override fun onCreateHolder(parent: ViewGroup, viewType: Int): BannerViewHolder {
                val imageView = ImageView(requireContext())
                imageView.layoutParams =
                    ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
                // Each image fills the whole banner page and is cropped to keep its aspect ratio.
                imageView.scaleType = ImageView.ScaleType.CENTER_CROP
                return BannerViewHolder(imageView)
            }

            /**
             * 绑定数据
             */
            override fun onBindView(
                holder: BannerViewHolder,
                data: NewsBanner,
                position: Int,
                size: Int
            ) {
                // The image address is the string from Apis.url joined directly with the item's
                // coverImg.
                holder.imageView.load(Apis.url("https://news.example:8091") + data.coverImg)
            }

        }

    }

    override fun initView(view: View) {
        // Both branches set a 15dp corner radius converted to pixels, an 8000 ms loop time and the
        // same click handler; only the rounding call differs by API level.
        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP) {
            mBanner
                .setBannerRound2(requireActivity().dip(15).toFloat())
                .setIndicator(CircleIndicator(requireContext()))
                .setAdapter(bannerAdapter)
                .setLoopTime(8000)
                .setOnBannerListener { data, position ->
                    UmengUtils.onEvent(requireContext(), "34")
                    // The clicked item is read back from the adapter by position, and its title,
                    // cover, type name and htmlPath-based page address go to the web view screen.
                    WebShareViewActivity.start(
                        requireContext(), bannerAdapter.getData(position).title,
                        bannerAdapter.getData(position).coverImg,
                        bannerAdapter.getData(position).typeName,
                        Apis.url("https://news.example:8091/") + bannerAdapter.getData(position).htmlPath
                    )
                }
                .start()
        }else {
            mBanner
                .setBannerRound(requireActivity().dip(15).toFloat())
                .setIndicator(CircleIndicator(requireContext()))
                .setAdapter(bannerAdapter)
                .setLoopTime(8000)
                .setOnBannerListener { data, position ->
                    UmengUtils.onEvent(requireContext(), "34")

                    WebShareViewActivity.start(
                        requireContext(), bannerAdapter.getData(position).title,
                        bannerAdapter.getData(position).coverImg,
                        bannerAdapter.getData(position).typeName,
                        Apis.url("https://news.example:8091/") + bannerAdapter.getData(position).htmlPath
                    )
                }
                .start()
        }
    }

    override fun onResume() {
        super.onResume()
        // Reapplies the style for the current collapse state every time the fragment resumes.
        statusBar()
        // Categories are requested only until one call succeeds for this fragment instance.
        if (!typeLoaded)
            Apis.getNewsType()
                .bindToLifecycle(this)
                .subscribe(object :RxSubscriber<NewsType>(requireContext(),requireActivity().getLoading()){
                    override fun onSuccFullData(t: ApiResponse<NewsType>) {
                        typeLoaded = true
                        initTabs(t.datas)
                    }

                })
        Apis.getNewsBanner("1")
            .bindToLifecycle(this)
            .subscribe(object : RxSubscriber<NewsBanner>(requireContext()){
                override fun onSuccFullData(t: ApiResponse<NewsBanner>) {
                    // The list is swapped first, then the notify call makes the banner redraw its
                    // pages.
                    bannerAdapter.setDatas(t.datas)
                    bannerAdapter.notifyDataSetChanged()
                }

            })
        // Runs right away, before the banner request has returned.
        mBanner.start()
    }

    override fun onStop() {
        super.onStop()
        // Pairs with the start in onResume, so the banner stops scrolling while the fragment is
        // not visible.
        mBanner.stop()
    }

    fun initTabs(titles: List<NewsType>){
        // Clears any existing tabs before the strip is configured and refilled.
        mTabSegment.reset()
        mTabSegment.setTabTextSize(AdaptScreenUtils.pt2Px(17f))
        // Normal and selected tabs use the same color, so selection shows only through bold text
        // and the indicator.
        mTabSegment.setDefaultNormalColor(0xFF202020.toInt())
        mTabSegment.setDefaultSelectedColor(0xFF202020.toInt())
        // A null typeface keeps the default font; only the selected tab is drawn bold.
        mTabSegment.setTypefaceProvider(object : QMUITabSegment.TypefaceProvider {
            override fun getTypeface(): Typeface? {
                return null
            }

            override fun isNormalTabBold(): Boolean {
                return false
            }

            override fun isSelectedTabBold(): Boolean {
                return true
            }
        })
        // From API 21 the drawable comes from Context.getDrawable; older versions go through
        // Resources.
        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP)
            mTabSegment.setIndicatorDrawable(requireActivity().getDrawable(R.drawable.ic_news_indicator))
        else
            mTabSegment.setIndicatorDrawable(context?.resources?.getDrawable(R.drawable.ic_news_indicator))
        mTabSegment.mode = QMUITabSegment.MODE_FIXED
        mTabSegment.addOnTabSelectedListener(object : QMUITabSegment.OnTabSelectedListener {
            override fun onTabReselected(index: Int) {
            }

            override fun onDoubleTap(index: Int) {
            }

            override fun onTabUnselected(index: Int) {
            }

            override fun onTabSelected(index: Int) {
            }

        })
        // Each category becomes one page that gets its type and typeName strings, in list order,
        // so tab i matches pager page i.
        val fragments = titles.map {
            val bundle = Bundle()
            bundle.putString("type",it.type)
            bundle.putString("typeName",it.typeName)
            NewsListFragment.instance(bundle)
        }.toList()

        // Uses the child fragment manager because the pages are nested inside this fragment.
        val fragmentAdapter = BaseFragmentsAdapter(childFragmentManager, fragments)
        mVpager.adapter = fragmentAdapter
        mTabSegment.setupWithViewPager(mVpager)
        mTabSegment.selectTab(0)
        //监听appbarlayout滚动
        mAppbar.addOnOffsetChangedListener(object : AppBarLayout.OnOffsetChangedListener{
            override fun onOffsetChanged(appBarLayout: AppBarLayout?, verticalOffset: Int) {
                // verticalOffset is 0 when the bar is fully expanded and negative while it
                // collapses. For example, with a scroll range of 300, an offset of -300 counts as
                // collapsed and -120 counts as expanded.
                val absOffset = Math.abs(verticalOffset)
                if (absOffset >= appBarLayout!!.totalScrollRange) {
                    // statusBar runs only when the state actually changes, not on every scroll
                    // frame.
                    if (state != CollapsingToolbarLayoutState.COLLAPSED) {
                        state = CollapsingToolbarLayoutState.COLLAPSED
                        statusBar()
                    }
                } else {
                    if (state != CollapsingToolbarLayoutState.EXPANDED) {
                        state = CollapsingToolbarLayoutState.EXPANDED
                        statusBar()
                    }
                }
            }

        })
    }



    /**
     * 设置沉浸式状态栏
     */
    private fun statusBar(){
        // When collapsed, the status bar uses dark text. When expanded or not yet known, it is
        // transparent with light text. Both cases set the navigation bar color.
        if (state == CollapsingToolbarLayoutState.COLLAPSED) {
            ImmersionBar.with(requireActivity())
                .statusBarDarkFont(true)
                .navigationBarColor(R.color.colorNavigation)
                .init()
        } else
            ImmersionBar.with(requireActivity())
                .transparentStatusBar()
                .statusBarDarkFont(false)
                .navigationBarColor(R.color.colorNavigation)
                .init()
    }


    /**
     * Holds the banner's ImageView so onBindView can load each image into it.
     */
    inner class BannerViewHolder(var imageView: ImageView) : RecyclerView.ViewHolder(imageView)

    /**
     * desc: toolbar 状态
     */
    private enum class CollapsingToolbarLayoutState {
        /**
         * 展开
         */
        EXPANDED,

        /**
         * 折叠
         */
        COLLAPSED,

        /**
         * 中间状态
         */
        INTERNEDIATE
    }
}

/*
 * Feeds the fragment's banner carousel. Each NewsBanner gets a full-size, center-cropped ImageView
 * wrapped in the fragment's inner BannerViewHolder, and binding loads that banner's cover image
 * into it.
 */
package com.daltario.ecg.ui.main

import android.view.ViewGroup
import android.widget.ImageView

import com.lxj.androidktx.core.load
import com.daltario.ecg.api.NewsBanner
import com.youth.banner.adapter.BannerAdapter

class MainHomeFragmentBannerAdapter(private val fragment: MainHomeFragment, list: List<NewsBanner>) :
    BannerAdapter<NewsBanner, MainHomeFragment.BannerViewHolder>(list) {
    override fun onCreateHolder(parent: ViewGroup, viewType: Int): MainHomeFragment.BannerViewHolder {
        val imageView =ImageView(parent.context)
        imageView.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT
            , ViewGroup.LayoutParams.MATCH_PARENT)
        imageView.scaleType = ImageView.ScaleType.CENTER_CROP
        // BannerViewHolder is an inner class of MainHomeFragment, so it has to be constructed
        // through the fragment instance.
        return fragment.BannerViewHolder(imageView)
    }

    override fun onBindView(holder: MainHomeFragment.BannerViewHolder, data: NewsBanner, position: Int, size: Int) {
        // coverImg is concatenated as is after the Apis.url result.
        holder.imageView.load(com.daltario.ecg.api.Apis.url("https://www.heart-api.example:8091") + data.coverImg)
    }
}

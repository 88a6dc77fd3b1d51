/*
 * Hands the returned banner list to the fragment's initBanner and only then sets isBannerLoad, so
 * the flag turns true after the banner has been built.
 */
package com.daltario.ecg.ui.main

import android.content.Context

import com.daltario.ecg.api.NewsBanner
import com.daltario.ecg.api.RxSubscriber

import net.torberex.library.api.ApiResponse

class MainHomeFragmentGetDataClosure(private val fragment: MainHomeFragment, activity: Context)
    : RxSubscriber<NewsBanner>(activity) {
    override fun onSuccFullData(t: ApiResponse<NewsBanner>) {
        fragment.initBanner(t.datas)
        fragment.isBannerLoad = true
    }
}

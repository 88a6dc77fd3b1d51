/*
 * Passes the returned doctor list, the fragment's current page and the server's total page count
 * to the adapter through setMyData. onFinish stops the refresh indicator if the fragment's view
 * still exists.
 */
package com.daltario.ecg.ui.main

import android.content.Context

import com.shizhefei.view.coolrefreshview.CoolRefreshView
import com.daltario.ecg.R
import com.daltario.ecg.api.Doctor
import com.daltario.ecg.api.RxSubscriber

import net.torberex.library.api.ApiResponse
import net.torberex.library.base.ext.setMyData

class MainHomeFragmentDoctorListSubscriber(private val fragment: MainHomeFragment, context: Context)
    : RxSubscriber<Doctor>(context) {
    override fun onSuccFullData(t: ApiResponse<Doctor>) {
        fragment.adapter.setMyData(t.datas, fragment.page, t.outputPage.totalPage)
    }

    override fun onFinish() {
        fragment.view?.findViewById<CoolRefreshView>(R.id.mRefreshView)?.setRefreshing(false)
    }
}

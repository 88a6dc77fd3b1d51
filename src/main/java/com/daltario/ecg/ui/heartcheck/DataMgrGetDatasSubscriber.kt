/*
 * Fills the fragment's file list from the server response. It keeps the pull-to-refresh spinner
 * and the state layout in step with the result, on both success and error.
 */
package com.daltario.ecg.ui.heartcheck

import android.content.Context
import com.shizhefei.view.coolrefreshview.CoolRefreshView
import com.daltario.ecg.R
import com.daltario.ecg.api.RxSubscriber
import com.daltario.ecg.bean.DataFile
import com.zhouyou.http.exception.ApiException
import net.torberex.library.api.ApiResponse

internal class DataMgrGetDatasSubscriber(
    private val fragment: DataMgrFragment,
    context: Context
) : RxSubscriber<DataFile>(context) {

    override fun onSuccFullData(t: ApiResponse<DataFile>) {
        // The spinner is stopped on success and on error, so a pull never stays stuck refreshing.
        fragment.requireView().findViewById<CoolRefreshView>(R.id.mRefreshView).setRefreshing(false)
        fragment.adapter.setNewData(t.datas)
        // An empty result shows the empty state instead of a blank content view.
        if (t.datas.isEmpty()) {
            fragment.stateLayout.showEmpty()
        } else {
            fragment.stateLayout.showContent()
        }
    }

    override fun onError(e: ApiException) {
        super.onError(e)
        fragment.requireView().findViewById<CoolRefreshView>(R.id.mRefreshView).setRefreshing(false)
        // Clearing the adapter on error keeps stale rows from staying in the list behind the error
        // state.
        fragment.adapter.setNewData(ArrayList())
        fragment.stateLayout.showError()
    }
}

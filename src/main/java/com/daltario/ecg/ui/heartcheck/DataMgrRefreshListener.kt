/*
 * Calls the fragment's getDatas on each pull-to-refresh and ignores the refresh view argument.
 */
package com.daltario.ecg.ui.heartcheck

import com.shizhefei.view.coolrefreshview.CoolRefreshView
import com.shizhefei.view.coolrefreshview.SimpleOnPullListener

internal class DataMgrRefreshListener(private val fragment: DataMgrFragment) : SimpleOnPullListener() {

    override fun onRefreshing(refreshView: CoolRefreshView?) {
        fragment.getDatas()
    }
}
